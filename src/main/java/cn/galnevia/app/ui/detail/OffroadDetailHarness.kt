/*
 * Builds offline preview entry points for the route detail screen and the discover list card from
 * inline JSON literals. Each composable decodes its literals through Api.json into RouteDetail or
 * RouteSummary objects, keeps them in remember so recomposition does not parse them again, and
 * hands them to the real screen or card with empty callbacks. The detail preview switches between
 * a payload with segment polylines and coordinate waypoints and one that has only a normalized
 * outline shape and waypoint names.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.discover.DiscoverRouteCard
import cn.galnevia.app.ui.theme.AppColors

private const val OUTLINE_JSON = """{"w":1,"h":0.62,"points":[[0.00,0.42],[0.08,0.35],[0.15,0.38],[0.22,0.28],[0.30,0.30],[0.36,0.18],[0.45,0.15],[0.52,0.22],[0.60,0.12],[0.68,0.08],[0.75,0.16],[0.82,0.12],[0.90,0.22],[0.96,0.30],[1.00,0.42],[0.94,0.52],[0.86,0.55],[0.78,0.62],[0.70,0.58]]}"""

// author=true：带路段折线与途经点；author=false：只带轮廓几何与途经点名称。
private fun outlineDetailJson(author: Boolean): String =
    """{"id":"r_outline","title":"川西 · 塔公草原土路","travelMode":"moto","distanceM":48200,"durationS":9000,"difficulty":"hard","tags":["越野"],"regionName":"四川省甘孜藏族自治州","replicateCount":2,"checkinCount":1,"authorName":"老炮_川西","vehicleType":"ADV","surface":"offroad","routeNo":40213377,""" + (if (author)
        """"segments":[{"seq":1,"roadClass":"other","distanceM":48200,"durationS":9000,"polyline":"101.70,30.32;101.78,30.36;101.86,30.33;101.92,30.40"}],"waypoints":[{"seq":1,"lat":30.32,"lon":101.70,"name":"塔公镇"},{"seq":2,"lat":30.40,"lon":101.92,"name":"木雅金塔"}]"""
    else
        """"geometry":"outline","outline":{"w":1,"h":0.62,"points":[[0.00,0.42],[0.08,0.35],[0.15,0.38],[0.22,0.28],[0.30,0.30],[0.36,0.18],[0.45,0.15],[0.52,0.22],[0.60,0.12],[0.68,0.08],[0.75,0.16],[0.82,0.12],[0.90,0.22],[0.96,0.30],[1.00,0.42],[0.94,0.52],[0.86,0.55],[0.78,0.62],[0.70,0.58]]},"segments":[{"seq":1,"roadClass":"other","distanceM":48200,"durationS":9000,"polyline":""}],"waypoints":[],"waypointNames":["塔公镇","木雅金塔"]""") +
        ""","offroadHint":{"text":"非铺装路段只导航到入口,之后怎么骑由你自己决定。","note":"路况复杂,请量力而行;勿进入自然保护区等禁止通行区域。"}}"""

// 越野路线详情页 / 列表卡轮廓示例的离线联调入口，数据均为内嵌字面量：
//   - offroad=true  → 带路段折线与途经点的详情
//   - offroad=false → 只有轮廓几何的详情
//   - OutlineCardHarness → DiscoverRouteCard 内的轮廓示例
@Composable
fun OffroadDetailHarness(offroad: Boolean) {
    // The remember key is offroad, so flipping the flag decodes again. True gives one segment
    // polyline and two waypoints with coordinates. False gives geometry "outline", an empty
    // polyline, an empty waypoint list and only waypointNames. Malformed JSON makes
    // decodeFromString throw during composition.
    val detail = remember(offroad) { Api.json.decodeFromString(cn.galnevia.app.data.RouteDetail.serializer(), outlineDetailJson(offroad)) }
    // routeId is taken from the decoded payload, which is "r_outline" in both variants. The detail
    // itself is passed as seedDetail, and onBack does nothing.
    RouteDetailScreen(
        routeId = detail.id,
        onBack = {},
        seedDetail = detail,
    )
}

@Composable
fun OutlineCardHarness() {
    // With no keys, this list is parsed once for as long as the composable stays in composition.
    // The first item is the offroad route, with outline points and no thumbPolyline. The second is
    // a paved route with a five-point lon,lat thumbPolyline and no geometry field.
    val items = remember {
        listOf(
            """{"id":"r_outline","title":"川西 · 塔公草原土路","travelMode":"moto","distanceM":48200,"durationS":9000,"difficulty":"hard","tags":["越野"],"regionName":"甘孜藏族自治州","vehicleType":"ADV","replicateCount":2,"surface":"offroad","geometry":"outline","outline":{"w":1,"h":0.62,"points":[[0.00,0.42],[0.08,0.35],[0.15,0.38],[0.22,0.28],[0.30,0.30],[0.36,0.18],[0.45,0.15],[0.52,0.22],[0.60,0.12],[0.68,0.08],[0.75,0.16],[0.82,0.12],[0.90,0.22],[0.96,0.30],[1.00,0.42],[0.94,0.52],[0.86,0.55],[0.78,0.62],[0.70,0.58]]}}""",
            """{"id":"r_paved","title":"千岛湖环湖","travelMode":"moto","distanceM":142000,"durationS":12600,"difficulty":"easy","tags":["环湖"],"regionName":"杭州市淳安县","replicateCount":12,"thumbPolyline":"118.95,29.60;119.02,29.66;119.10,29.62;119.05,29.55;118.97,29.56"}""",
        ).map { Api.json.decodeFromString(cn.galnevia.app.data.RouteSummary.serializer(), it) }
    }
    // The column fills the screen on the app background with 16dp padding and 12dp gaps between
    // the label and each card.
    Column(Modifier.fillMaxSize().background(AppColors.bg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("列表卡 · 越野路线画轮廓", color = AppColors.sub, fontSize = 13.sp)
        // Each card receives an empty lambda as its second argument.
        items.forEach { DiscoverRouteCard(it, {}) }
    }
}
