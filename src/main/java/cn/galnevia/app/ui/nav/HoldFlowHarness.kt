/*
 * A debug screen that points hold requests at the local HoldFixtureServer through DebugNetStub,
 * stages a fixture profile, and starts simulated navigation along fixed HoldPlans. Setup runs once
 * in remember, and its Boolean result decides whether the buttons or a sign-out notice is shown.
 * The dest state drives a NaviLauncher overlay that clears itself through onDone. On dispose, the
 * stub is disarmed and simulateNavi is turned off.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.DebugNetStub
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.UserProfile
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

@Composable
fun HoldFlowHarness(auto: String = "holdflow") {
    // The order matters: the server is reset before the stub is armed and its handler set, so an
    // earlier mode or log does not carry into this run.
    val ready = remember {
        HoldFixtureServer.reset()
        DebugNetStub.arm()
        DebugNetStub.setHoldServer(HoldFixtureServer::handle)
        val staged = ProfileStore.stageFixture("phone", null, UserProfile("fixture-hold"))
        // If staging fails, the stub is disarmed at once so no fixture handler is left active.
        // MotoGateStore is purged only after staging succeeds.
        if (!staged) DebugNetStub.disarm() else MotoGateStore.purgeAll()
        staged
    }
    // This is registered before the early return below, so teardown also runs when setup failed.
    DisposableEffect(Unit) {
        onDispose {
            DebugNetStub.disarm()
            NaviDebugFlags.simulateNavi = false
        }
    }
    if (!ready) {
        Column(
            Modifier.fillMaxSize().background(AppColors.bg).padding(16.dp),
        ) {
            Text("夹具未运行:先退出真账号再跑", color = AppColors.ink, style = WtType.body)
        }
        return
    }

    val dest = remember { mutableStateOf<SegmentPlan?>(null) }
    // The simulation flag is set before dest changes, so NaviLauncher is composed with the flag
    // already on.
    fun go(plan: SegmentPlan) {
        NaviDebugFlags.simulateNavi = true
        dest.value = plan
    }

    // 按 auto 参数自动跑对应夹具
    LaunchedEffect(auto) {
        // The default "holdflow" matches no branch, so nothing starts by itself. For "holdreject",
        // REJECT is set before navigation begins, and only the reset at setup clears it.
        when (auto) {
            "holdwait" -> go(HoldPlans.direct)
            "holdreject" -> {
                HoldFixtureServer.mode = HoldFixtureServer.Mode.REJECT
                go(HoldPlans.direct)
            }
            "holdreview" -> go(HoldPlans.skeleton)
        }
    }

    Box(Modifier.fillMaxSize().background(AppColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(title = "去哪儿 · 扣次夹具")
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                WtCard {
                    Text("黄金等待", color = AppColors.ink, style = WtType.section)
                    Text(
                        "模拟导航 · service_tier=pro · 假服务端立即放行",
                        color = AppColors.sub, style = WtType.body,
                    )
                }
                WtCard {
                    Text("黄金拒绝", color = AppColors.ink, style = WtType.section)
                    Text(
                        "代码:${HoldFixtureServer.rejectCode} · 预期:零启动零弹窗零耗尽",
                        color = AppColors.sub, style = WtType.body,
                    )
                }
                WildPrimaryButton("发起导航", { go(HoldPlans.direct) })
                WildSecondaryButton("看分段清单再出发", { go(HoldPlans.skeleton) })
                WildSecondaryButton("算路会失败的一趟", { go(HoldPlans.failing) })
                RequestLog()
                Text(
                    "等待卡、清单页、算路、导航页都是真的(模拟导航);服务端换成了本机这台假服务端,其余请求不出本机。",
                    color = AppColors.sub, style = WtType.micro,
                )
            }
        }
        // The overlay is drawn above the column because it is the Box's later child. Setting dest
        // to null in onDone removes it.
        dest.value?.let {
            NaviLauncher(plan = it, onDone = { dest.value = null })
        }
    }
}

@Composable
private fun RequestLog() {
    WtCard {
        Text("本机服务端收到了", color = AppColors.ink, style = WtType.section)
        Spacer(Modifier.height(4.dp))
        // An empty log prints as an empty string, so ifEmpty swaps in the placeholder text.
        Text(
            HoldFixtureServer.log.toString().ifEmpty { "——暂无——" },
            color = AppColors.sub, style = WtType.micro,
        )
    }
}
