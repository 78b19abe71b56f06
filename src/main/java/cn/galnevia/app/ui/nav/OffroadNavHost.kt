/*
 * Renders the offroad overlay for whichever OffroadLayer target is shown and turns a tapped entry
 * into an entry navigation. All three target screens report taps through one shared onNavigate,
 * which gets a single location fix, arms the layer and stores a SegmentPlan. A non-null plan
 * mounts NaviLauncher on top until its onDone clears it. For route entries that count replicas,
 * starting navigation posts a replicate call, and retryable failures go to ReplicateOutbox.
 */
package cn.galnevia.app.ui.nav

import android.content.Context
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReplicateBody
import cn.galnevia.app.data.ReplicateOutbox
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.offroad.GpxImportScreen
import cn.galnevia.app.ui.offroad.OffroadEntriesScreen
import cn.galnevia.app.ui.offroad.OffroadEntriesSource
import cn.galnevia.app.ui.offroad.OffroadEntry
import cn.galnevia.app.ui.offroad.OffroadImportDetailScreen
import cn.galnevia.app.ui.offroad.OffroadImportStore
import cn.galnevia.app.ui.theme.AppColors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Fixed note passed to SegmentPlan.entry for every plan built here.
 */
private const val ENTRY_NOTE = "导航到入口"

/**
 * 越野层渲染: [OffroadLayer.shown] 为空时什么都不画; 否则按目标画导入页 / 导入详情 / 路线入口列表,
 * 选中入口后在层内挂 [NaviLauncher]。
 */
@Composable
fun OffroadLayerContent(onNeedLogin: () -> Unit) {
    // Returning before the remember calls drops plan and locating whenever the layer is hidden, so
    // reopening it starts with no plan and no pending fix.
    val shown = OffroadLayer.shown ?: return

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var plan by remember { mutableStateOf<SegmentPlan?>(null) }
    // Stays true while locateOnce is awaited; together with plan it makes onNavigate ignore taps
    // until the current attempt ends.
    var locating by remember { mutableStateOf(false) }
    // 导航流程未起时, 系统返回关闭整层
    BackHandler(enabled = OffroadLayer.target != null && plan == null) { OffroadLayer.close() }
    val onBack = { OffroadLayer.close() }
    val onNavigate: (OffroadEntry) -> Unit = { e ->
        // 单飞: 定位中或已有 plan 时忽略再次点击
        if (!locating && plan == null) {
            locating = true
            scope.launch {
                try {
                    val pt = LastFix.locateOnce(ctx)
                    // Without a fix no plan is made; the finally block still clears locating so
                    // the user can tap again.
                    if (pt == null) {
                        Toast.makeText(ctx, "还没拿到你的位置 —— 到开阔处等一会儿,或检查定位开关", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    val place = e.place?.takeIf { it.isNotBlank() } ?: "入口"
                    // The token from arm travels as the plan's arrivalTag; route-entry targets arm
                    // with a null polyline.
                    val armToken = OffroadLayer.arm(referencePolyline(ctx, shown, e))
                    plan = SegmentPlan.entry(pt, AiPlanPt(e.lat, e.lon, place), ENTRY_NOTE)
                        .copy(quietExit = true, arrivalTag = armToken)
                } finally {
                    locating = false
                }
            }
        }
    }
    // 路线入口且需计数复刻时, 开航后上报; 可重试的失败进待发队列
    val onStarted: (() -> Unit)? = (shown as? OffroadLayer.Target.RouteEntries)
        ?.takeIf { it.countReplicate }
        ?.let { r ->
            {
                // onStarted stays null unless the target is RouteEntries with countReplicate set.
                // The launch runs in OffroadLayer.processScope rather than the composition scope,
                // so only the application context is captured for the outbox.
                val appCtx = ctx.applicationContext
                OffroadLayer.processScope.launch {
                    try {
                        Api.service.replicateRoute(r.routeId, ReplicateBody(ProfileStore.nickname))
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        val code = (ex as? HttpException)?.code()
                        // 401 与 4xx(408/429 除外)不重试
                        if (code != 401 && (code == null || code !in 400..499 || code == 408 || code == 429)) {
                            ReplicateOutbox.enqueue(appCtx, r.routeId)
                        }
                    }
                }
            }
        }
    Box(Modifier.fillMaxSize()) {
        // Changing OffroadLayer.rev recreates the current screen and discards its remembered
        // state, even when the target type is unchanged.
        key(OffroadLayer.rev) {
            when (shown) {
                is OffroadLayer.Target.Import -> GpxImportScreen(
                    uri = shown.uri, onClose = onBack, onNeedLogin = onNeedLogin,
                    onImported = onNavigate,
                )
                is OffroadLayer.Target.ImportDetail -> OffroadImportDetailScreen(
                    importId = shown.id, onBack = onBack, onNeedLogin = onNeedLogin,
                    onOpen = onNavigate,
                )
                is OffroadLayer.Target.RouteEntries -> OffroadEntriesScreen(
                    source = OffroadEntriesSource.Route(shown.routeId), onBack = onBack, onNeedLogin = onNeedLogin,
                    onNavigate = onNavigate,
                )
            }
        }
        // Drawn after the screen in the same Box, so the launcher sits above it while plan is set.
        plan?.let { p ->
            NaviLauncher(p, onStarted = onStarted, onDone = { plan = null })
        }
    }
}

/** 入口所属导入轨迹的折线; 路线入口没有参考折线。 */
private fun referencePolyline(ctx: Context, t: OffroadLayer.Target, e: OffroadEntry): String? {
    // For an ImportDetail target the import is loaded directly by id; for Import each stored item
    // is loaded in order, and the first whose entry list contains e by equals supplies the
    // polyline, giving null if none matches.
    val store = OffroadImportStore.of(ctx)
    return when (t) {
        is OffroadLayer.Target.ImportDetail -> store.load(t.id)?.polyline
        is OffroadLayer.Target.Import -> store.items.firstNotNullOfOrNull { summary ->
            store.load(summary.id)?.takeIf { it.entries?.entries?.contains(e) == true }?.polyline
        }
        is OffroadLayer.Target.RouteEntries -> null
    }
}

/**
 * Small rounded button tinted with the brand colour, with a 30 dp minimum height and a one-line
 * label.
 */
@Composable
fun OffroadImportButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .heightIn(min = 30.dp)
            .clip(shape)
            .background(AppColors.brand.copy(alpha = 0.1f))
            .border(BorderStroke(1.dp, AppColors.brand.copy(alpha = 0.35f)), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "导入 GPX",
            color = AppColors.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
