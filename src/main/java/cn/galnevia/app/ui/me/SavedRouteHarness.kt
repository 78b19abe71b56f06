/*
 * Takes no inputs and holds no state, so every recomposition rebuilds the same hard-coded route
 * and passes it straight to the preview screen.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SavedRoute

/**
 * 视觉验收夹具：用一条构造的 SavedRoute 展示 [SavedRoutePreviewScreen]，便于目测预览页版式。
 */
@Composable
fun SavedRouteHarness() {
    val route = SavedRoute(
        title = "西溪湿地 → 余杭区",
        points = listOf(AiPlanPt(30.2741, 120.0721, "西溪湿地"), AiPlanPt(30.4189, 120.0298, "余杭区")),
        segmentTypes = listOf("national"),
        summary = "夹具路线:验「再跑」→ 导航页",
    )
    // The empty onBack lambda makes the preview's back action do nothing.
    SavedRoutePreviewScreen(route = route, onBack = {})
}
