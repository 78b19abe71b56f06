/*
 * Shows a saved route's details and starts navigation from it. A local plan state links the "再跑"
 * button to NaviLauncher: the tap builds a SegmentPlan from the route, NaviLauncher is composed
 * while that plan is non-null, and its callback clears the plan again.
 */
package cn.galnevia.app.ui.me

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.theme.AppColors

/** 收藏路线预览:路线缩略图、起终点、道路组成与途经点,「再跑」按这条线起导航。 */
@Composable
fun SavedRoutePreviewScreen(route: SavedRoute, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // A non-null plan is the only trigger for NaviLauncher below.
    val plan = remember { mutableStateOf<SegmentPlan?>(null) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(AppColors.bg)) {
            ScreenHeader(route.title, onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The thumbnail appears only when the route has a polyline; without one the card
                // is the first item.
                route.polyline?.let { RoutePathThumb(polyline = it, modifier = Modifier.fillMaxWidth().height(180.dp)) }
                WtCard(padding = 14) {
                    Text("${route.startName} → ${route.endName}", color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Each part is optional: distance, road summary when non-empty, and the vibe
                    // label. They are joined with " · ", e.g. "<d> km · <summary>"; if all three
                    // are absent the line is skipped.
                    val line = listOfNotNull(route.distanceKm?.let { "$it km" }, route.roadSummary.ifEmpty { null }, vibeLabel(route.vibe)).joinToString(" · ")
                    if (line.isNotEmpty()) Text(line, color = AppColors.sub, fontSize = 13.sp)
                    route.summary?.let { Text(it, color = AppColors.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
                }
                // The list appears only with more than two points, i.e. when there is something
                // beyond start and end; when shown it numbers every point from 1, start and end
                // included.
                if (route.points.size > 2) {
                    WtCard(padding = 14) {
                        Text("途经", color = AppColors.sub, fontSize = 12.sp)
                        route.points.forEachIndexed { i, p ->
                            Row(Modifier.padding(vertical = 2.dp)) {
                                Text("${i + 1}. ${p.name}", color = AppColors.ink, fontSize = 13.sp)
                            }
                        }
                    }
                }
                // When fromSaved returns null the toast shows and plan is set to null, so nothing
                // launches; a valid plan starts NaviLauncher.
                WildPrimaryButton(
                    "再跑",
                    onClick = {
                        val p = SegmentPlan.fromSaved(route)
                        if (p == null) Toast.makeText(ctx, "这条路线缺少起终点,没法导航", Toast.LENGTH_SHORT).show()
                        plan.value = p
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Placed last in the Box so anything it draws stacks above the page; its callback sets
        // plan back to null, removing it, and a later tap on "再跑" builds a fresh plan.
        plan.value?.let { p -> NaviLauncher(p) { plan.value = null } }
    }
}
