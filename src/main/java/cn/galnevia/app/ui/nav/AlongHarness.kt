/*
 * Renders one fixed screen state, picked by the kind string, from fixture data. It first loads the
 * review fixture plan and sets the shared debug-charge flag. It then shows one of three things: a
 * detail sheet for one along-route row kind, the member benefit cards grid, or the segment review
 * screen with a plan variant built for that kind.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.AlongRowModel
import cn.galnevia.app.data.AlongRowsLogic
import cn.galnevia.app.data.DestEdgeChoice
import cn.galnevia.app.data.DestRestriction

/**
 * 沿途行（天气/充电/加油）截屏带：alongsheetweather / alongsheetcharge / alongsheetfuel 详情表；
 * benefitcards 会员权益卡；以 alongcharge 开头的 kind 打开调试充电；
 * 目的地限制（destedge/destnoedge/destroute/destchosen）及其余 kind 走分段预览。
 */
@Composable
fun AlongHarness(kind: String) {
    // If no fixture plan is available, nothing is rendered for any kind, including the sheet and
    // card kinds that don't use the plan.
    val reviewPlan = segReviewFixturePlan() ?: return
    val plan = reviewPlan
    // This global flag is written on every call, so it is null rather than left over from an
    // earlier "alongcharge" kind.
    AlongRowsLogic.debugCharge = if (kind.startsWith("alongcharge")) true else null
    when (kind) {
        "alongsheetweather", "alongsheetcharge", "alongsheetfuel" -> Box(
            Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only "alongsheetweather" reaches the else branch, so it maps to WEATHER.
            val k = when (kind) {
                "alongsheetfuel" -> AlongRowModel.Kind.FUEL
                "alongsheetcharge" -> AlongRowModel.Kind.CHARGE
                else -> AlongRowModel.Kind.WEATHER
            }
            // The member fixture gets the charge fixture swapped in, so the charge sheet has
            // charge data.
            val resp = AlongFixtures.MEMBER.copy(charge = AlongFixtures.CHARGE)
            AlongDetailSheet(k, resp, {})
        }
        "benefitcards" -> Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { MemberBenefitCardsGrid(AlongFixtures.CARDS) }
        else -> {
            // The destination kinds keep only the first leg. "destnoedge" builds the same
            // restriction but with a null edge.
            val p = when (kind) {
                "destedge", "destnoedge", "destroute" -> plan.copy(
                    legs = plan.legs.take(1),
                    destRestriction = DestRestriction(
                        id = "xidajie",
                        text = "终点在西大街,有骑手反馈禁止摩托车通行,请以现场标志为准。",
                        tier = "rider",
                        edge = if (kind == "destnoedge") null else DestRestriction.Edge(
                            38.8750, 115.4650, "朝阳大街", "到朝阳大街停车", 846),
                    ),
                )
                "destchosen" -> plan.copy(legs = plan.legs.take(1))
                else -> plan
            }
            // Passed as routeKind, this is true only for "destroute".
            val toast = kind == "destroute"
            // destchosen 展示已选定目的地边缘路径后的状态
            val chosen = if (kind == "destchosen") {
                // walkM repeats the 846 given to the restriction edge above.
                DestEdgeChoice(AiPlanPt(38.88, 115.47, "西大街"), walkM = 846)
            } else null
            // All callbacks are no-ops, and the along phase also comes from the kind.
            SegmentReviewScreen(
                p, false, { _, _ -> }, {}, {},
                routeKind = toast, destEdge = chosen,
                onPickEdge = {}, onRestoreEnd = {},
                alongPhase = AlongFixtures.phase(kind),
            )
        }
    }
}
