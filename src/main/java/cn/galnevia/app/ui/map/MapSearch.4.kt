/*
 * A search panel for picking a point: typed or spoken text drives a POI searcher, and tapping a
 * result or the map-pick entry hands latitude, longitude and name to onPick. The field text lives
 * in query, while committed holds a submitted term; both feed DebouncedSearch, which is rebuilt
 * under key(voiceRound) so that each voice result starts it afresh. The searcher's results,
 * emptyQuery and searching state pick between a no-match row, a custom empty label or the search
 * status, and also fill the result list. The map-pick entry starts from the first result's
 * coordinates when one exists.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.model.LatLng

/**
 * Kept at top level so every recomposition passes the same KeyboardOptions instance;
 * ImeAction.Search shows a search key on the soft keyboard.
 */
private val SearchKeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)

/**
 * 点选专用搜索面板:搜索地点后点结果确认。
 *
 * [onPick] 接收点选结果(经纬度 + 名称),由调用方决定后续动作,面板本身不关闭。
 *
 * 可选的 [target] 让搜索框旁带麦克风按钮;[searchFixture] 非空时把预置结果灌入搜索器。
 */
@Composable
fun PointPickPanel(
    onPick: (lat: Double, lon: Double, name: String) -> Unit,
    title: String? = null,
    placeholder: String = "搜目的地、地点…",
    onBack: (() -> Unit)? = null,
    target: VoiceTarget? = null,
    onVoiceStart: () -> Unit = {},
    voiceFixture: VoiceFixture? = null,
    initialQuery: String = "",
    resultLabel: ((query: String) -> String)? = null,
    searchFixture: PoiFixture? = null,
) {
    // 输入框文字与已提交的搜索词。
    var query by remember { mutableStateOf(initialQuery) }
    // Stays null until a term is submitted, for example by voice, and is passed to DebouncedSearch
    // next to the live query.
    var committed by remember { mutableStateOf<String?>(null) }
    // Each voice result bumps this counter, and keying DebouncedSearch on it discards that call's
    // remembered state, so the same recognized text said twice still restarts the search.
    var voiceRound by remember { mutableStateOf(0) }
    val searcher = rememberPoiSearcher()
    // 仅 searchFixture 非空时把预置结果写入搜索器。
    if (searchFixture != null) {
        // Keyed on both searcher and searchFixture, so the fixture is written once per pair rather
        // than on every recomposition.
        LaunchedEffect(searcher, searchFixture) { searcher.showFixture(searchFixture) }
    }
    key(voiceRound) { DebouncedSearch(searcher, query, committed) }

    // 语音链:识别文字回填搜索框;打字搜索转到搜索框焦点。
    val voice = rememberVoiceController(voiceFixture, onVoiceStart)
    val focus = remember { FocusRequester() }
    // The second argument is ignored; setting query, committed and voiceRound together fills the
    // field and submits the text in one step.
    voice.onText = { text, _ -> query = text; committed = text; voiceRound++ }
    val typeSearch = rememberTypeSearch(focus)
    voice.onTypeSearch = { typeSearch() }
    val tapMic = rememberMicTap(voice)

    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 220.dp, max = 540.dp)
            .padding(horizontal = 12.dp).padding(bottom = 8.dp),
    ) {
        if (title != null) {
            PanelTitleBar(title, onBack)
            Spacer(Modifier.size(6.dp))
        }
        // 搜索框 + 麦克风:target==null 时无麦克风,搜索框占满整行。
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field whatever width the mic button leaves, and
            // focusRequester(focus) lets typeSearch move focus here.
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = { Text(placeholder) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                keyboardOptions = SearchKeyboardOptions,
                keyboardActions = searchKeyActions(searcher, query),
                singleLine = true,
            )
            if (target != null) {
                Spacer(Modifier.size(4.dp))
                VoiceMicButton(target, { tapMic(target) })
            }
        }
        if (target != null) VoiceLayerDialog(voice)
        Spacer(Modifier.size(8.dp))
        // 地图选点的初始中心:首条搜索结果(若有)。
        val micFocus: () -> LatLng? = { searcher.results.firstOrNull()?.let { r -> LatLng(r.lat, r.lon) } }
        val openMapPick = rememberMapPick(micFocus, onPick)
        MapPickEntryRow(openMapPick)
        // 空结果提示:仅当搜索器报告的空结果查询与当前输入一致、且已不在搜索中时显示。
        val emptyQuery = searcher.emptyQuery?.takeIf { it.trim() == query.trim() }
        val showEmpty = emptyQuery != null && searcher.results.isEmpty() && !searcher.searching
        // Without resultLabel, an empty result shows MapPickNoMatch. When the result is not empty,
        // SearchStatus is shown. Only an empty result together with a resultLabel gets the
        // centered custom message.
        if (showEmpty && resultLabel == null) {
            // The !! cannot fail here, because showEmpty is true only when emptyQuery is non-null.
            MapPickNoMatch(emptyQuery!!, openMapPick)
        } else if (resultLabel == null || !showEmpty) {
            SearchStatus(searcher, query.isNotBlank())
        } else {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(28.dp), tint = AppColors.sub)
                Spacer(Modifier.size(8.dp))
                Text(resultLabel(emptyQuery!!), color = AppColors.sub, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // The item count comes from searcher.results.size, and PoiResultItem returns row
            // content that is invoked with the lazy item scope and the row index.
            items(searcher.results.size, itemContent = { PoiResultItem(searcher.results, onPick)(this, it) })
        }
    }
}
