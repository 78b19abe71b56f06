/*
 * Builds hard-coded JSON samples, decodes them with Api.json, and passes the results to the real
 * detail screen and discover card so first-ride states can be checked by eye. firstRideJson
 * supplies one of four firstRide objects, which FirstRideDetailHarness splices into a fixed route
 * document before decoding it into a RouteDetail. FirstRideCardHarness decodes three RouteSummary
 * samples and lays the same list out twice: once at a fixed narrow width and once at the width the
 * parent allows.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.discover.DiscoverRouteCard
import cn.galnevia.app.ui.theme.AppColors

/** 首骑归属横条的样例 firstRide：author=作者首骑 / mine=自己留名 / other=他人留名，其余为尚无首骑。 */
private fun firstRideJson(kind: String): String = when (kind) {
    "author" ->
        """{"claimed":true,"name":"老炮_皖南","date":"2026-09-02","anonymous":false,
           "author":true,"mine":false,"line":"作者首骑 · 老炮_皖南 · 2026年9月2日"}"""
    "mine" ->
        """{"claimed":true,"name":"阿杰","date":"2026-10-20","anonymous":false,
           "author":false,"mine":true,"canShowName":false,
           "line":"首骑 · 阿杰 · 2026年10月20日"}"""
    "other" ->
        """{"claimed":true,"name":"老王","date":"2026-10-20","anonymous":false,
           "author":false,"mine":false,"line":"首骑 · 老王 · 2026年10月20日"}"""
    else ->
        """{"claimed":false,"anonymous":false,"author":false,"mine":false,
           "line":"还没有首骑 · 骑完这条路就是你"}"""
}

/**
 * 路线详情里首骑归属横条（作者首骑 / 自己留名 / 他人留名）的实测脚手架。
 * 按 kind 注一条 firstRide 样例——直接渲染 RouteDetailScreen，
 * 不打网络、不需登录。kind：author=作者首骑 / mine=自己留名 / other=他人留名 / 其余=尚无首骑。
 */
@Composable
fun FirstRideDetailHarness(kind: String) {
    // Keyed on kind, so the JSON is rebuilt and decoded only when kind changes. Switching from
    // "author" to "mine" yields a new RouteDetail, while recompositions with the same kind reuse
    // the cached one. Any kind outside the three known values, including an empty one, gets the
    // unclaimed firstRide object.
    val detail = remember(kind) {
        // The firstRide object is interpolated into the raw string before trimIndent runs, which
        // leaves its indentation uneven, but JSON ignores whitespace. If a sample stops matching
        // RouteDetail's fields, decodeFromString throws during composition.
        Api.json.decodeFromString<RouteDetail>(
            """
            {"id":"r_fr","title":"皖南 · 徽杭古道外环","travelMode":"moto",
             "distanceM":86700,"durationS":7560,"difficulty":"medium",
             "tags":["跑山","风景"],"regionName":"安徽省黄山市",
             "replicateCount":7,"checkinCount":3,"authorName":"老炮_皖南",
             "vehicleType":"街车","surface":"paved","routeNo":72770917,
             "segments":[{"seq":1,"roadClass":"national","distanceM":86700,
               "durationS":7500,"polyline":"118.40,29.86;118.62,30.02;118.90,30.10"}],
             "waypoints":[{"seq":1,"lat":29.86,"lon":118.40,"name":"歙县"},
                          {"seq":2,"lat":30.10,"lon":118.90,"name":"绩溪县"}],
             "firstRide":${firstRideJson(kind)}}
            """.trimIndent(),
        )
    }
    // routeId is read from the decoded detail, so it always matches the id of the object passed as
    // seedDetail. onBack does nothing here.
    RouteDetailScreen(routeId = detail.id, onBack = {}, seedDetail = detail)
}

/**
 * 广场首骑卡片实测脚手架。三条 RouteSummary 样例——两条 awaitingFirstRide=true、
 * 一条未标 awaitingFirstRide——按 360dp 窄宽与常规宽度各排一遍。不打网络、不需登录。
 */
@Composable
fun FirstRideCardHarness() {
    // remember has no key, so the three samples are parsed once each time this harness enters
    // composition.
    val samples = remember {
        listOf(
            // 首骑空缺：千岛湖环湖
            """{"id":"c1","title":"千岛湖环湖","travelMode":"moto","distanceM":142000,
               "durationS":12600,"difficulty":"easy","tags":["环湖","风景"],
               "regionName":"杭州市淳安县","replicateCount":12,"awaitingFirstRide":true,
               "thumbPolyline":"118.95,29.60;119.02,29.66;119.10,29.62;119.05,29.55;118.97,29.56"}""",
            // 首骑空缺：皖南 · 徽杭古道外环
            """{"id":"c2","title":"皖南 · 徽杭古道外环","travelMode":"moto","distanceM":86700,
               "durationS":7560,"difficulty":"medium","tags":["跑山","风景"],
               "regionName":"安徽省黄山市","vehicleType":"ADV","curvy":true,
               "surface":"paved","replicateCount":7,"awaitingFirstRide":true,
               "thumbPolyline":"118.40,29.86;118.62,30.02;118.90,30.10"}""",
            // 未标 awaitingFirstRide：莫干山环线
            """{"id":"c3","title":"莫干山环线","travelMode":"moto","distanceM":98000,
               "durationS":8400,"difficulty":"medium","tags":["跑山","风景"],
               "regionName":"湖州市德清县","vehicleType":"街车","replicateCount":3,
               "thumbPolyline":"119.85,30.60;119.95,30.55;120.05,30.58"}""",
        ).map { Api.json.decodeFromString<RouteSummary>(it) }
    }
    // verticalScroll comes before padding, so the 16dp top and bottom padding scrolls with the
    // content while the background still fills the whole screen.
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("窄屏 360dp", color = AppColors.sub, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        // The 16dp horizontal padding is applied inside the fixed 360dp, which leaves 328dp for
        // each card in the narrow case.
        Column(Modifier.width(360.dp).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The third sample omits awaitingFirstRide, so its card shows whatever value
            // RouteSummary takes when that key is absent.
            samples.forEach { DiscoverRouteCard(it, onClick = {}) }
        }
        Text("常规宽度", color = AppColors.sub, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        // With no width modifier, this column takes its width from the parent constraints, minus
        // 32dp of horizontal padding.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This is the same list instance as above, so the two sections differ only in width.
            samples.forEach { DiscoverRouteCard(it, onClick = {}) }
        }
    }
}
