package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.Region
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 俱乐部首页:按城市(或定位)分组列出本地、本省与我加入的俱乐部,可搜索、换城市、创建。
 */
@Composable
fun ClubsRoute(clubs: ClubHomeState, onBack: () -> Unit, onOpen: (String) -> Unit, onCreate: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pickingCity = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (!clubs.loadedOnce) clubs.load(ctx) }
    Column(Modifier.fillMaxSize()) {
        ClubTopBar(onBack) {
            Text("俱乐部", color = AppColors.ink, modifier = Modifier.weight(1f))
            TextButton(onClick = { pickingCity.value = true }) { Text(clubs.city?.name ?: "选城市") }
        }
        Box(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth().heightIn(min = 40.dp)
                .background(AppColors.card, RoundedCornerShape(10.dp)).padding(12.dp),
        ) { ClubTextInput(clubs.keyword, "搜索俱乐部名称") { clubs.keywordChanged(scope, it) } }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (clubs.keyword.isNotBlank()) {
                val results = clubs.results
                LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                    items(results.size) { i -> ClubSearchItem(this, i, results) { onOpen(it.id) } }
                }
                if (!clubs.searchLoading && results.isEmpty() && clubs.searchedKeyword.isNotEmpty()) {
                    Text(clubs.searchFailure ?: "没有找到相关俱乐部", color = AppColors.sub, modifier = Modifier.padding(16.dp))
                }
            } else {
                PullToRefreshBox(isRefreshing = clubs.loading, onRefresh = { scope.launch { clubs.load(ctx) } }) {
                    ClubHomeRefreshContent(clubs, onCreate, { onOpen(it.id) }, pickingCity)
                }
            }
        }
    }
    if (pickingCity.value) {
        ClubCityPickerDialog(onDismiss = { pickingCity.value = false }) { city ->
            pickingCity.value = false
            scope.launch { setClubCity(clubs, ctx, city) }
        }
    }
}

/** 城市选择:先列省(直辖市直接可选),点省再列它的市。 */
@Composable
internal fun ClubCityPickerDialog(onDismiss: () -> Unit, onPick: (ClubCity) -> Unit) {
    val province: MutableState<Region?> = remember { mutableStateOf(null) }
    val items = remember { mutableStateOf<List<Region>>(emptyList()) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(province.value) {
        val result = runCatching { Api.service.regions(province.value?.id) }
        failed.value = result.isFailure
        items.value = result.getOrDefault(emptyList())
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).background(AppColors.card, RoundedCornerShape(14.dp))) {
            Text(province.value?.name ?: "选择城市", color = AppColors.ink, modifier = Modifier.padding(16.dp))
            val list = items.value
            LazyColumn {
                items(list.size) { ClubCityPickerItem(list, onPick, province)(this, it) }
            }
            if (failed.value) Text("加载失败,请稍后再试", color = AppColors.sub, modifier = Modifier.padding(16.dp))
        }
    }
}
