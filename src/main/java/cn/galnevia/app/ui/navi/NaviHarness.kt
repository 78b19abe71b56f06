/*
 * Debug navigation fixture screen: it builds a route plan from its parameters, writes the matching
 * debug flags, and starts a fresh NaviController on the host Activity. It does this once
 * automatically on first composition and again on each tap. One status text shows progress and the
 * controller's callbacks. Two private builders supply the variant plans: a two-leg
 * express-then-national route and a moto approach segment with an optional detour.
 */
package cn.galnevia.app.ui.navi

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavRoadSwitch
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.NavVia
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.theme.AppColors

// 调试用导航夹具：进入即自动起导航，点按钮可再进一次。
// simulate=模拟导航；fakeTeam / gather 写入 NaviDebugFlags 的假队员与集合开关；
// approach=改为从「我的位置」接驳后再走汽车路线。
// variant: null=单腿; "expressfirst"=先高速后地面两腿; "approachseg"=摩托接驳分段;
// "approachsegfail" / "approachsegfailall"=接驳分段走绕行点，并把 failRelays 设为 2 / 99。
@Composable
fun NaviHarness(simulate: Boolean = true, fakeTeam: Boolean = false, gather: Boolean = false, approach: Boolean = false, variant: String? = null) {
    val ctx = LocalContext.current
    // Single status line on screen; it is overwritten just before routing and then by whichever
    // controller callback fires last.
    val status = remember { mutableStateOf("等待引擎…") }
    // 按夹具参数组装路线并启动导航
    fun enter(act: Activity) {
        // The flags are rewritten on every entry, so a re-entry resets them to this composable's
        // parameters.
        NaviDebugFlags.simulateNavi = simulate
        NaviDebugFlags.fakeTeammates = fakeTeam
        NaviDebugFlags.fakeTeamGather = gather
        // 西溪湿地→余杭区:单腿
        var plan = SegmentPlan.single(
            AiPlanPt(30.2741, 120.0721, "西溪湿地"), AiPlanPt(30.4189, 120.0298, "余杭区"),
            if (simulate) "夹具:单腿模拟导航" else "夹具:单腿真实导航"
        )
        // A recognised variant wins over approach, which is only used when variant matches none of
        // the names. For example, variant "expressfirst" with approach=true yields the express
        // plan. An unknown string falls through like null.
        if (variant == "expressfirst") {
            plan = expressFirstPlan()
        } else if (variant == "approachseg" || variant == "approachsegfail" || variant == "approachsegfailall") {
            // failRelays is only written for the two fail variants: "approachsegfail" gives 2 and
            // "approachsegfailall" gives 99. Other variants leave whatever value it already held.
            if (variant == "approachsegfail" || variant == "approachsegfailall") NaviDebugFlags.failRelays = if (variant == "approachsegfail") 2 else 99
            // detour is true for both fail variants, so they take the five-node path.
            plan = approachSegPlan(variant != "approachseg")
        } else if (approach) plan = plan.copy(
            points = listOf(AiPlanPt(30.33, 120.05, ""), AiPlanPt(30.4189, 120.0298, "余杭区")),
            types = listOf(RoadType.NATIONAL, RoadType.NATIONAL),
            vehicleHint = "car",
            segmentNote = "夹具:复刻接驳(接驳摩托 → 路线汽车)",
            approachFrom = AiPlanPt(30.27, 120.13, "我的位置"),
        )
        // Shows the engine's init and auth notes while the route is being computed.
        status.value = "算路中…(引擎 ${NaviEngine.initNote} / ${NaviEngine.authNote})"
        // A new controller is created on each entry. Its callbacks are set before start, so events
        // raised during start reach the status.
        NaviController(plan).apply {
            onFailed = { status.value = "失败:$it" }
            onStarted = { status.value = "已进导航页" }
            onHint = { status.value = "提示:$it" }
        }.start(act)
    }
    // Keyed on Unit, so this runs once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Without an Activity context, nothing is logged and no navigation starts.
        val act = ctx as? Activity ?: return@LaunchedEffect
        // 自检导航 SDK 资源：编译期 R 常量（取不到记 -1）与运行时按名查到的 layout id，打到 logcat
        val loadLane = runCatching { com.baidu.navisdk.embed.R.id.bnav_rg_lane_info_rr }.getOrDefault(-1)
        val loadLayout = runCatching { com.baidu.navisdk.embed.R.layout.nsdk_layout_rg_mapmode_main_new_v2 }.getOrDefault(-1)
        val byName = act.resources.getIdentifier("nsdk_layout_rg_mapmode_main_new_v2", "layout", act.packageName)
        Log.i("galnevia", "导航资源自检: R.id.lane=0x${Integer.toHexString(loadLane)} R.layout.main=0x${Integer.toHexString(loadLayout)} byName=0x${Integer.toHexString(byName)}")
        enter(act)
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("导航夹具", color = AppColors.ink, fontSize = 18.sp)
        Text(status.value, color = AppColors.sub, fontSize = 13.sp)
        Text(
            "再进一次导航",
            Modifier.padding(top = 16.dp).clickable {
                // Same Activity requirement as the automatic entry. A non-Activity context makes
                // the tap do nothing.
                val a = ctx as? Activity ?: return@clickable
                enter(a)
            },
            color = AppColors.brand, fontSize = 16.sp
        )
    }
}

// 先高速、后地面:高速腿到临平区出口，再换国道到余杭区
private fun expressFirstPlan(): SegmentPlan = SegmentPlan.fromSegmentPlan(
    AiPlanPt(30.2741, 120.0721, "西溪湿地"), AiPlanPt(30.4189, 120.0298, "余杭区"),
    NavSegmentPlan(
        legs = listOf(
            NavLeg(0, road = "express",
                from = "西溪湿地", to = "临平区", distM = 28000, durS = 1500,
                key = "s:0-3"),
            NavLeg(1, road = "national",
                from = "临平区", to = "余杭区", distM = 24000, durS = 2400,
                key = "s:4-6"),
        ),
        via = listOf(
            NavVia(30.360, 120.200, leg = 0, road = "express"),
            NavVia(30.419, 120.299, "临平区", 0, "express"),     // leg0 终点(高速出口)
            NavVia(30.430, 120.150, leg = 1, road = "national"),
        ),
        vehicle = "car", routeRoad = "express", switches = listOf(
            // 在临平区出口换到国道
            NavRoadSwitch(1, 30.419, 120.299, 28000, "national", "临平区"),
        ),
    ),
    emptyMap(), true,
).copy(
    segmentNote = "夹具:先高速、后地面"
)

// 摩托接驳分段:从「我的位置」接驳到起点西溪湿地，再走国道路线到余杭区；detour=true 时路线走绕行点
private fun approachSegPlan(detour: Boolean = false): SegmentPlan {
    val origin = AiPlanPt(30.2741, 120.0721, "西溪湿地")
    // One moto leg from my position to the route origin. It carries its own via point and uses
    // national roads.
    val segPlan = NavSegmentPlan(
        legs = listOf(NavLeg(0, engine = "moto", road = "national", canToggle = true,
            from = "我的位置", to = "西溪湿地", distM = 2600, durS = 420,
            key = "s:0")),
        via = listOf(NavVia(30.2745, 120.085, leg = 0, road = "national")),
        vehicle = "moto", routeRoad = "national",
    )
    // With detour there are four unnamed waypoints before the destination; without it there is a
    // single midpoint.
    val nodes = if (detour) listOf(
        AiPlanPt(30.3, 120.11, ""), AiPlanPt(30.34, 120.13, ""),
        AiPlanPt(30.38, 120.1, ""), AiPlanPt(30.4, 120.06, ""),
        AiPlanPt(30.4189, 120.0298, "余杭区"),
    ) else listOf(
        AiPlanPt(30.33, 120.05, ""),
        AiPlanPt(30.4189, 120.0298, "余杭区"),
    )
    return SegmentPlan(
        start = origin,
        points = nodes,
        types = List(if (detour) 5 else 2) { RoadType.NATIONAL },
        segmentNote = "夹具:接驳分段(摩托)→ 路线(摩托),到起点强制接力",
        approachFrom = AiPlanPt(30.2745, 120.098, "我的位置"),
        approachSeg = segPlan,
    )
}
