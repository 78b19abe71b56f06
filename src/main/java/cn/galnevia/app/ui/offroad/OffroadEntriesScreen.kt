/*
 * Shows the reachable entry points for an imported track or a saved route, and sends a tapped
 * entry to an injected navigation callback. loadEntries fetches or reads cached results and
 * reports each step through a state setter. applyResult and failWith turn results and failures
 * into OffroadEntriesState values, which the screen renders. Loads run on first show, when the
 * source changes, after login while the screen waits in NeedLogin, and from retry buttons. Once a
 * location anchor exists, ReadyList re-sorts the rows by straight-line distance from it.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 可达入口清单页。按 [OffroadEntriesSource] 取数,状态见 [OffroadEntriesState]。
 *
 * 行点"导航到这里"交给外部注入的 onNavigate;拿到位置时按距离排序。
 */
@Composable
fun OffroadEntriesScreen(
    source: OffroadEntriesSource,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    api: OffroadApi = OffroadHttp,
    onNavigate: ((OffroadEntry) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on source, so switching to another track or route resets the screen to Loading instead
    // of briefly showing the old result.
    var state by remember(source) { mutableStateOf<OffroadEntriesState>(OffroadEntriesState.Loading) }
    // 距离排序的锚点:还没有位置时为 null,按现有顺序排
    var anchor by remember { mutableStateOf<AiPlanPt?>(LastFix.fresh()) }
    // Read during composition and used as the key of the login effect below; a change is only seen
    // when this composable recomposes.
    val loggedIn = ProfileStore.isLoggedIn()

    // Remembered so the Pending, Network and Unavailable buttons share one stable lambda. The
    // launch runs in the composition scope, so leaving the screen cancels it.
    val reload: () -> Unit = remember(scope, source, context, api) {
        { scope.launch { loadEntries(source, context, api, state = { state = it }) } }
    }

    // Restarts whenever source changes, which cancels the load still running for the previous
    // source.
    LaunchedEffect(source) { loadEntries(source, context, api, state = { state = it }) }

    // 登录完成后(仍是 NeedLogin 态)自动重新加载
    LaunchedEffect(loggedIn) {
        // Only the NeedLogin state triggers this, so a true value on first composition does not
        // start a second load beside the one above.
        if (loggedIn && state == OffroadEntriesState.NeedLogin) {
            loadEntries(source, context, api, state = { state = it })
        }
    }

    LaunchedEffect(Unit) {
        // Only runs when no fresh fix was cached. Setting anchor re-keys the row ordering in
        // ReadyList, so the list re-sorts in place once a position arrives.
        if (anchor == null) anchor = LastFix.locateOnce(context)
    }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("入口", onBack)

        // The weight makes the body take all the height below the header, and the centring applies
        // to the spinner and the empty states.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Binding to s lets the Ready and Refused branches read their payloads through a smart
            // cast.
            when (val s = state) {
                OffroadEntriesState.Loading ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = AppColors.brand)
                        Spacer(Modifier.size(12.dp))
                        Text(
                            if (source is OffroadEntriesSource.Local) "正在找可导航的入口…" else "正在读取入口…",
                            color = AppColors.sub, style = WtType.body,
                        )
                    }
                OffroadEntriesState.NeedLogin ->
                    EmptyState(WtEmptyArt.TRACK, "登录后查找入口", actionLabel = "登录", onAction = onNeedLogin)
                is OffroadEntriesState.Ready ->
                    ReadyList(s.entries, anchor, onNavigate)
                OffroadEntriesState.Pending ->
                    EmptyState(WtEmptyArt.TRACK, "入口还在计算,稍后再看", actionLabel = "刷新", onAction = reload)
                // Has no action, unlike Pending or Network, because the result is final and was
                // cached in the Local path.
                OffroadEntriesState.None ->
                    EmptyState(WtEmptyArt.TRACK, "这条轨迹附近没有可导航的道路", subtitle = "无法带你到入口")
                OffroadEntriesState.Network ->
                    EmptyState(WtEmptyArt.NETWORK, "网络连接失败,请重试", actionLabel = "重试", onAction = reload)
                OffroadEntriesState.Unavailable ->
                    EmptyState(WtEmptyArt.NETWORK, "入口暂时没算出来", actionLabel = "重试", onAction = reload)
                is OffroadEntriesState.Refused ->
                    EmptyState(WtEmptyArt.TRACK, s.message)
            }
        }
    }
}

/**
 * Ready entries are shown as one card of rows, with an explanation card above. A note below the
 * rows appears only when no location is known.
 */
@Composable
private fun ReadyList(
    list: List<OffroadEntry>,
    anchor: AiPlanPt?,
    onNavigate: ((OffroadEntry) -> Unit)?,
) {
    // A null anchor passes a null coordinate pair, and rows keep their given order. The note
    // further down says the same.
    val rows = remember(list, anchor) {
        OffroadEntryOrder.rows(list, anchor?.let { it.lat to it.lon })
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WtCard {
            Text(
                "带你到这条轨迹最近的可达道路。距离是跟你当前位置的直线距离,和导航包离线态同一套口径。",
                color = AppColors.sub,
                style = WtType.caption,
                modifier = Modifier.semantics { contentDescription = "说明。带你到这条轨迹最近的可达道路。距离是跟你当前位置的直线距离,和导航包离线态同一套口径。" },
            )
        }

        WtCard {
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    // Dividers go only between rows. The 60dp start inset equals row padding 12
                    // plus icon 36 plus spacer 12, so each line starts under the text column.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 60.dp),
                        thickness = 0.5.dp,
                        color = AppColors.line,
                    )
                }
                EntryRow(row, onNavigate)
            }
        }

        if (anchor == null) {
            // 没有位置时写清"先按轨迹顺序排"
            Text(
                "没拿到你的位置,先按轨迹顺序排",
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.sub,
                style = WtType.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * One entry is drawn as a single merged accessibility node, plus an optional navigate button.
 */
@Composable
private fun EntryRow(row: OffroadEntryOrder.Row, onNavigate: ((OffroadEntry) -> Unit)?) {
    // Null when the row carries no distance, for example without an anchor. It then drops out of
    // both the visible text and the spoken label.
    val dist = row.distanceM?.let { "距你 ${Fmt.kmFine(it)}" }
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clearAndSetSemantics {
                // Clearing child semantics makes the row one spoken item, "name,subtitle,dist",
                // with the distance left out when null.
                contentDescription = listOfNotNull(row.name, row.subtitle, dist).joinToString(",")
            },
        ) {
            Box(
                Modifier.size(36.dp).background(AppColors.brand.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative only; the row label above already describes the entry.
                Icon(row.icon.vector, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.brand)
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(row.name, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Spacer(Modifier.size(3.dp))
                Text(row.subtitle, color = AppColors.sub, style = WtType.caption)
            }
            if (dist != null) {
                Spacer(Modifier.size(8.dp))
                Text(dist, color = AppColors.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The button is hidden when no callback is injected, so the list can be read-only.
        if (onNavigate != null) {
            Spacer(Modifier.size(10.dp))
            // A start of 48dp is icon 36 plus spacer 12, which lines the button up with the entry
            // text inside the row's own 12dp padding.
            WildSecondaryButton(
                text = "导航到这里",
                onClick = { onNavigate(row.entry) },
                modifier = Modifier.fillMaxWidth().padding(start = 48.dp),
                height = 40.dp,
            )
        }
    }
}

/** 结果解读:ready→Ready|None,pending/failed→Pending,其余 None。 */
private fun applyResult(setState: (OffroadEntriesState) -> Unit, result: OffroadEntriesResult) =
    setState(
        when (result.state) {
            "ready" -> if (result.entries.isEmpty()) OffroadEntriesState.None else OffroadEntriesState.Ready(result.entries)
            "pending", "failed" -> OffroadEntriesState.Pending
            else -> OffroadEntriesState.None
        },
    )

/** Unauthorized → NeedLogin;网络失败 → Network;解码失败 / 5xx → Unavailable;
 *  其余状态码露服务端 message,空则回落 fallback。 */
private fun failWith(setState: (OffroadEntriesState) -> Unit, failure: OffroadFailure, fallback: String) =
    setState(
        when (failure) {
            OffroadFailure.Unauthorized -> OffroadEntriesState.NeedLogin
            OffroadFailure.Network -> OffroadEntriesState.Network
            OffroadFailure.Decoding -> OffroadEntriesState.Unavailable
            is OffroadFailure.Status ->
                when {
                    // For example, a 503 becomes Unavailable with a retry button. A 429 with an
                    // empty message becomes Refused, showing the caller's fallback text and
                    // offering no retry.
                    failure.code >= 500 -> OffroadEntriesState.Unavailable
                    else -> OffroadEntriesState.Refused(failure.message.ifEmpty { fallback })
                }
        },
    )

/**
 * Drives a state setter through one load. The Local path reads a stored import, uses its cached
 * result if present and otherwise computes and caches. The Route path always fetches.
 */
internal suspend fun loadEntries(
    source: OffroadEntriesSource,
    context: Context,
    api: OffroadApi,
    state: (OffroadEntriesState) -> Unit,
) {
    when (source) {
        is OffroadEntriesSource.Local -> {
            val store = OffroadImportStore.of(context)
            // A missing import is final, so Refused carries no retry action.
            val imp = store.load(source.importId) ?: run {
                state(OffroadEntriesState.Refused("这条导入的路线已删除"))
                return
            }
            // 已算过的结果直接显示
            imp.entries?.let { applyResult(state, it); return }
            // 没登录不发请求
            if (!ProfileStore.isLoggedIn()) {
                // The screen's login effect reloads once the user signs in while this state is
                // showing.
                state(OffroadEntriesState.NeedLogin)
                return
            }
            // Set only before a network call, so cached results appear without a spinner, and a
            // retry from an error state returns to the spinner.
            state(OffroadEntriesState.Loading)
            try {
                val result = api.computeEntries(imp.polyline)
                // Caches only final answers, stamped with the current time. Pending and failed
                // results are not stored, so the next visit computes again.
                if (result.state == "ready" || result.state == "none") {
                    // 只缓存 ready/none;pending/failed 不落,下次进来重算
                    store.update(imp.id) { it.copy(entries = result, entriesAt = System.currentTimeMillis()) }
                }
                applyResult(state, result)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen or switching source stops the
                // load rather than showing an error state.
                throw e
            } catch (e: Exception) {
                // The fallback is shown only when the server sends a 4xx status with an empty
                // message.
                failWith(state, OffroadFailure.of(e), "今天找入口的次数用完了,明天再试")
            }
        }
        is OffroadEntriesSource.Route -> {
            // Routes skip the local login check; an unauthorized reply still maps to NeedLogin
            // through failWith.
            state(OffroadEntriesState.Loading)
            try {
                applyResult(state, api.routeEntries(source.routeId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failWith(state, OffroadFailure.of(e), "路线不存在")
            }
        }
    }
}
