/*
 * Renders the body of the navigation debug card: four switches, then a picker for the delay in
 * seconds before the first switch point fires automatically. The class receives its five Compose
 * states from the caller and is invoked as a function inside the caller's ColumnScope. Each row's
 * change handler writes the new value to the UI state first and then to the matching NaviDebug
 * field, so the screen and the debug flags change together on every tap.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.ui.theme.AppColors

/**
 * 调试页卡片内容:四个导航调试开关(模拟导航 / 模拟导航也记录 / 横屏 / 假队友)
 * 加"自动触发第一个切换点"的秒数选择;每个开关同时写回界面状态和 [NaviDebug]。
 */
internal class NaviDebugColumnContent(
    private val sim: MutableState<Boolean>,
    private val simRecord: MutableState<Boolean>,
    private val landscape: MutableState<Boolean>,
    private val fakeTeam: MutableState<Boolean>,
    private val delay: MutableIntState,
) {
    /**
     * The operator invoke lets a caller write content(this) inside its own Column, and run makes
     * that scope the receiver, so every row below lands in the caller's column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) = columnScope.run {
        // The trailing lambda gets the new value and stores it in both sim and
        // NaviDebug.simulateNavi; the other three switches follow the same pattern with their own
        // state and flag.
        DebugToggle(
            "模拟导航",
            "引擎自己沿路线开。真实 GPS 在国外时,这是唯一能让三路切换信号真实产生的办法。开一次只管一趟,起完导航自动关。\n" +
                "注意:模拟导航不会产生行程记录、也不计入生涯里程:轨迹读的是真实 GPS,而模拟时人没动。这是设计如此,不是 bug。",
            sim.value,
        ) { sim.value = it; NaviDebug.simulateNavi = it }
        // The divider is inset 14 dp at the start, matching the 14 dp horizontal padding of the
        // delay block below.
        Divider14()
        DebugToggle(
            "模拟导航也记录",
            "开了之后,模拟导航那一趟也会在内存里记点、读气压计,到达小结出「骑行数据」、能分享成绩卡和照片卡。用来在国外验气压、到达小结和分享。\n" +
                "注意:记的是手机的真实位置,不是模拟车标走的位置(人没动就是一趟很短的数据,小结会不出骑行数据);依旧不落盘、不计生涯里程、不收首骑取证。开着就一直有效(只对模拟导航那一趟生效)。",
            simRecord.value,
        ) { simRecord.value = it; NaviDebug.simulateRecord = it }
        Divider14()
        DebugToggle(
            "横屏(实验)",
            "忽略服务端开关,整个 App 允许横屏;导航页仍只竖屏",
            landscape.value,
        ) { landscape.value = it; NaviDebug.landscapeForce = it }
        Divider14()
        DebugToggle(
            "假队友(导航页)",
            "模拟导航时,以车标为参考在导航地图车前方 80~330 米、左右 70~230 米摆五颗测试针:" +
                "在动(动哥)/ 停车(停哥)/ 没更新(断哥)/ 求救(救哥)/ 偏离(偏哥)各一,会动的那颗每 3 秒前移;" +
                "屏幕左侧的竖条也用这五颗(顶 = 终点,顶端挂「救哥求救」「偏哥偏离」药丸)。点针弹说明;" +
                "关掉或退出导航,针和竖条当场清。\n" +
                "纯本地生成:不上报、不进服务端、不进集结名册;真实导航里不会出现。开着就一直有效,想验「退出导航再进不残留」请先关掉再进。" +
                "导航地图能不能画针的探测结果在下面的事件流里。",
            fakeTeam.value,
        ) { fakeTeam.value = it; NaviDebug.fakeTeammates = it }
        Divider14()
        // 标题一行、简介其下、秒数按钮另起一行
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("自动触发第一个切换点", color = AppColors.ink, fontSize = 15.sp)
            // The first sentence depends on delay.value > 0. For example, a delay of 30 shows the
            // "30 seconds after start" wording, and a delay of 0 shows the wording about waiting
            // for real trigger signals.
            Text(
                if (delay.value > 0) {
                    "模拟导航开始 ${delay.value} 秒后自动切一次(不用骑到 128 公里外的换段点);只管一趟,用完自动归零"
                } else {
                    "关:按真实触发信号(途经点 / 坐标邻近 / 累计里程)"
                } + "\n只在模拟导航那一趟生效:真实导航一律骑到换路点才切;没带切换点的趟(直导 / 服务端没给切换点)也不用掉它,秒数留到下一趟带切换点的模拟导航。",
                color = AppColors.sub,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.size(6.dp))
            // This is fixed explanatory text. It does not depend on any state.
            Text(
                "换段只有一条通道:屏幕横幅 —— 重算成功那一刻立刻出来(不过路口闸、不碰音频,停 5.5 秒)。「换段成功」的语音已整条删除,别等它,事件流里也不会有「放弃」。\n" +
                    "只有需要换车型(限摩段 ↔ 高速段)才走拆页:那几十秒屏幕是一张切换页,会说「正在切换到 X 路段」,失败会说「换段没有成功」—— 这两句故意不过闸(SDK 引导此刻已销毁,不可能撞车)。",
                color = AppColors.sub,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.size(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The choices are 0, 15, 30 and 60 seconds, where 0 means off. A chip is marked
                // selected only when delay.value equals its number exactly. If delay holds any
                // other value, no chip appears selected.
                for (s in listOf(0, 15, 30, 60)) {
                    // Tapping a chip sets delay and NaviDebug.relayTestDelayS to the same number
                    // of seconds.
                    DelayChip(s, delay.value == s) { delay.value = s; NaviDebug.relayTestDelayS = s }
                }
            }
        }
    }

    /**
     * This indented divider separates the rows inside the card.
     */
    @Composable private fun Divider14() = HorizontalDivider(
        modifier = Modifier.padding(start = 14.dp), color = AppColors.line,
    )
}
