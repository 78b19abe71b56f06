/*
 * Compose helpers for the rally screen: they build one RallyViewModel per ride id and tie its
 * start, stop and polling pause to composition and to the host lifecycle. They also build the
 * user-facing depart text and quoted nicknames. Whether the context is changing configuration is
 * passed to stop and pausePolling, so the view model can tell a rotation from a real exit.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.RallyDepartResult
import cn.galnevia.app.data.RallyPrefill
import cn.galnevia.app.ui.common.isChangingConfigs
import java.util.concurrent.ConcurrentHashMap

internal val ARRIVAL_DEADLINES = ConcurrentHashMap<String, KeptArrival>()

/** 昵称去空白后加「」;为空时用「这位队友」。 */
internal fun quoted(nickname: String?): String {
    val t = nickname?.trim()
    // A whitespace-only nickname trims to empty, so "  " gets the same fallback as null.
    return "「" + (t?.ifEmpty { "这位队友" } ?: "这位队友") + "」"
}

/**
 * 队长出发的 toast/横幅文案。
 */
fun departToastText(res: RallyDepartResult, hasMeetXY: Boolean = true): String {
    // Null counts count as zero. For example, pending 2 and unshared 1 with hasMeetXY gives the
    // pending sentence followed by the unshared note.
    val n = res.pendingCount ?: 0
    val un = res.unsharedCount ?: 0
    val unShare = if (un > 0) {
        if (hasMeetXY) "未共享位置的 $un 人不计入。" else "未共享位置的 $un 人不会自动进导航。"
    } else ""
    if (n > 0) return "已出发。$n 人不在集合点,他们会收到「跟上去还是退出」。$unShare"
    val tail = if (hasMeetXY) "已出发 —— 在集合点的人正在进入导航。" else "已出发 —— 在共享位置的人正在进入导航。"
    return tail + unShare
}

const val ARRIVAL_COUNTDOWN_SEC = 30

const val ARRIVAL_HANDOFF_MS = 5000L

/**
 * 按 [rideId] 记住一个 [RallyViewModel];进入组合时 start,离开时 stop(配置变更时保留状态)。
 */
@Composable
fun viewModel(rideId: String, prefill: RallyPrefill = RallyPrefill()): RallyViewModel {
    val ctx = LocalContext.current
    // Keyed on rideId, so a different ride gets a fresh view model. Only the application context
    // is kept, not the Activity.
    val vm = remember(rideId) {
        RallyViewModel(rideId, prefill).also { it.appCtx = ctx.applicationContext }
    }
    DisposableEffect(rideId) {
        vm.start()
        onDispose { vm.stop(ctx.isChangingConfigs()) }
    }
    return vm
}

/**
 * 跟随宿主生命周期:ON_START 恢复,ON_STOP 暂停轮询。
 */
@Composable
fun RallyLifecycleBridge(vm: RallyViewModel) {
    val owner = LocalLifecycleOwner.current
    val ctx = LocalContext.current
    DisposableEffect(owner, vm) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> vm.start()
                // ON_STOP only pauses polling, while ON_START runs the full start again.
                Lifecycle.Event.ON_STOP -> vm.pausePolling(ctx.isChangingConfigs())
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
}
