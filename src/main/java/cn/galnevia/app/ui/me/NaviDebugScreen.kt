/*
 * Renders the navigation debug page as one lazy list. The list holds a note card, a card of
 * navigation debug toggles and a crash-upload status line. After those come a report fixture card,
 * a feature-event upload panel and the event flow recorded by NaviDebug. Toggle states are seeded
 * once from NaviDebug and handed as a group to the toggle card content. The upload panel reloads
 * its status text after each manual round by bumping a key on produceState.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.diag.CrashOutbox
import cn.galnevia.app.diag.DiagUploader
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 导航验证页的卡片内容(单例 lambda):空事件流提示与骑行报告夹具。 */
internal object NaviDebugScreenComposables {
    /**
     * Wraps NoEventsHint.invoke so it takes the ColumnScope receiver shape, letting
     * NoEventsCardItem pass it straight to WtCard as card content.
     */
    val noEventsHint: @Composable ColumnScope.() -> Unit = { NoEventsHint.invoke(this) }
    val reportFixture: @Composable ColumnScope.() -> Unit = ReportFixtureContent.content
}

/**
 * 导航验证(调试)页:说明、导航调试开关、崩溃诊断、骑行报告夹具、功能事件上传,
 * 以及最近一次导航的事件流。只对放行的账号出现,不发网络请求。
 */
@Composable
fun NaviDebugScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Each toggle state is seeded from NaviDebug only on first composition. Because remember has
    // no key, later NaviDebug changes are not re-read while this screen stays composed.
    val sim = remember { mutableStateOf(NaviDebug.simulateNavi) }
    val simRecord = remember { mutableStateOf(NaviDebug.simulateRecord) }
    val landscape = remember { mutableStateOf(NaviDebug.landscapeForce) }
    val fakeTeam = remember { mutableStateOf(NaviDebug.fakeTeammates) }
    val delay = remember { mutableIntStateOf(NaviDebug.relayTestDelayS) }
    // Reading revision makes the list follow new events as NaviDebug notes them.
    @Suppress("UNUSED_VARIABLE") val revision = NaviDebug.revision
    val events = NaviDebug.events
    // Computed once while the screen stays composed, so an upload made meanwhile shows only after
    // re-entering. lastResult yields a (timestamp, label) pair formatted as month-day hour:minute
    // in the default time zone, and null falls back to the never-uploaded text.
    val crashLine = remember {
        CrashOutbox.lastResult(ctx)?.let { (ts, label) ->
            "上次上传 " + SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(Date(ts)) + ":" + label
        } ?: "本机还没有上传过崩溃记录"
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("导航验证", onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { NaviDebugPageNote.invoke(this) }
            item { SimCardItem(sim, simRecord, landscape, fakeTeam, delay)(this) }
            item { CrashCardItem(crashLine)(this) }
            item(content = ReportFixtureItem.content)
            item(content = DiagRecentItem.content)
            item { EventFlowHeading.invoke(this) }
            item { ClearEventsButton.invoke(this) }
            // An empty flow gets a single hint card instead of event rows.
            if (events.isEmpty()) {
                item { NoEventsCardItem.invoke(this) }
            } else {
                // The key lambda joins index and line, so a line "x" at index 3 keys as "3:x".
                // Identical lines at different positions therefore never share a key.
                val content = EventItemContent(events, events)
                items(
                    count = events.size,
                    key = EventItemKey({ i, line -> "$i:$line" }, events),
                    contentType = EventItemType(events),
                ) { i -> content(this, i) }
            }
            // Trailing spacer, always added after both branches.
            item { ListEndSpacer.invoke(this) }
        }
    }
}

/** 调试卡片:四个导航调试开关与自动切换秒数,见 [NaviDebugColumnContent]。 */
@Composable
internal fun ColumnScope.SimCardContent(
    sim: MutableState<Boolean>,
    simRecord: MutableState<Boolean>,
    landscape: MutableState<Boolean>,
    fakeTeam: MutableState<Boolean>,
    delay: MutableIntState,
) {
    // NaviDebugColumnContent returns a ColumnScope lambda, which is invoked here with this card's
    // scope.
    NaviDebugColumnContent(sim, simRecord, landscape, fakeTeam, delay)(this)
}

/** 一个调试开关:标题、说明与开关。 */
@Composable
internal fun DebugToggle(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles through onChange(!checked), the same path as the Switch. No local
    // state is kept, so the display flips only when the caller updates checked.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.ink, fontSize = 15.sp)
            Text(desc, color = AppColors.sub, fontSize = 11.sp, lineHeight = 16.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.padding(start = 8.dp))
    }
}

/** 自动切换秒数的选项;0 为关。 */
@Composable
internal fun DelayChip(seconds: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (selected) AppColors.brand else AppColors.line.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // 0 shows as "关"; any other value shows with a seconds suffix, e.g. 5 → "5s".
        Text(if (seconds == 0) "关" else "${seconds}s", color = if (selected) Color.White else AppColors.ink, fontSize = 13.sp)
    }
}

/** 功能事件上传:待传条数与上次上传结果,可手动触发一轮。 */
@Composable
internal fun DiagRecentSection() {
    val scope = rememberCoroutineScope()
    val nonce = remember { mutableIntStateOf(0) }
    // produceState restarts whenever nonce changes, showing "…" until panelLine returns.
    val line by produceState("…", nonce.intValue) { value = DiagUploader.panelLine() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("功能事件上传", color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // nonce is bumped only after DiagUploader.run returns, so the line reloads with that
        // round's result. If the composable leaves, its scope is cancelled and the bump never
        // happens.
        TextButton(onClick = { scope.launch { DiagUploader.run("手动"); nonce.intValue++ } }) { Text("立即上传") }
    }
    Text(line, color = AppColors.sub, fontSize = 12.sp, lineHeight = 17.sp)
}
