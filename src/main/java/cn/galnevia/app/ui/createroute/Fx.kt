/*
 * Fills a CreateRouteViewModel with one fixed screen state per `routegen-*` kind, using hard-coded
 * places and prebuilt AI plan responses. apply sets up the point-to-point inputs for the p2p kinds
 * first. It then builds the request from the view model and hands phase, request, response and the
 * shared quota to vm.fixture. Any kind it does not match gets the loop result. The response
 * polylines are generated geometrically by wavy and loopBlob and written by fmt as
 * semicolon-separated lon,lat pairs.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AIPlanResponse
import cn.galnevia.app.data.AIQuota
import cn.galnevia.app.data.AIRouteOption
import cn.galnevia.app.data.AIWaypoint
import cn.galnevia.app.data.AiPlanPt
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Fixed demo states of the route generation screen, chosen by a `routegen-*` kind.
 */
internal object Fx {
    /**
     * Shared with p2pResp, which uses it as the path's first point and as the option's
     * start.
     */
    val me = AiPlanPt(30.2741, 120.1551, "我的位置")
    private val qiandao = PlanPoint(30.229, 119.979, "千岛湖服务区")
    /**
     * Unlike its neighbours, this one is never pushed into the view model; it appears only as the
     * second stop in p2pResp.
     */
    private val linqi = AIWaypoint("临岐镇", 30.295, 119.87)
    private val qingshan = PlanPoint(30.253, 119.764, "青山湖景区")

    /**
     * The same quota instance is passed to every fixture call and attached to both responses.
     */
    private val quota = AIQuota("plan", 0, 1, 1)

    fun apply(kind: String, vm: CreateRouteViewModel) {
        val p2p = kind in setOf(
            "routegen-p2p", "routegen-gen", "routegen-fail",
            "routegen-menu", "routegen-result-p2p",
        )
        // The point-to-point kinds, including the menu and failure ones, all get the same stop,
        // end and minor-road preference.
        if (p2p) {
            vm.waypoints.add(qiandao)
            vm.chooseEnd(qingshan)
            vm.roadPref = RouteGenRoadPref.minor
        }

        // This is read only after that setup, so for the p2p kinds the request carries the 千岛湖
        // stop and the 青山湖 end.
        val req = vm.toPlaceRequest(null)
        when (kind) {
            "routegen-p2p" -> {
                vm.fixture(RouteGenPhase.input, null, null, 0, null, null, false, quota)
                return
            }
            "routegen-gen" -> {
                vm.fixture(RouteGenPhase.loading, null, null, 0, req, null, false, quota)
                return
            }
            "routegen-fail" -> {
                vm.fixture(RouteGenPhase.failure, null, null, 0, req, null, true, quota)
                return
            }
            "routegen-result-p2p" -> {
                vm.fixture(RouteGenPhase.result, req, p2pResp(), 0, null, null, false, quota)
                return
            }
            "routegen-menu" -> {
                vm.fixture(RouteGenPhase.input, null, null, 0, null, null, false, quota)
                return
            }
            "routegen-loop" -> {
                vm.intent = RouteGenIntent.loop
                vm.loopTheme = AIVibe.twisty
                vm.regionScale = RegionScale.half
                vm.fixture(RouteGenPhase.input, null, null, 0, null, null, false, quota)
                return
            }
        }

        // Every other kind shows the loop result.
        vm.intent = RouteGenIntent.loop
        vm.loopTheme = AIVibe.twisty
        vm.regionScale = RegionScale.half
        val center = AiPlanPt(30.233, 119.715, "临安城区")
        val loopReq = RouteGenRequest(
            RouteGenIntent.loop, center, center, AIVibe.twisty, "临安区", RegionScale.half,
            "district", title = "我的位置 · 盘山 · 半日微游",
        )
        vm.fixture(
            RouteGenPhase.result, loopReq, loopResp(center), 1,
            null, null, false, quota,
        )
        // These two flags are set after the fixture call, on top of the loop result state.
        if (kind == "routegen-folded") vm.expanded = false
        if (kind == "routegen-back") vm.editing = true
    }

    /**
     * Writes longitude first with six decimals, and Locale.US keeps the decimal separator a dot on
     * any device; (30.2741, 120.1551) becomes "120.155100,30.274100".
     */
    private fun fmt(lat: Double, lon: Double) =
        "%.6f,%.6f".format(Locale.US, lon, lat)  // lon,lat order

    /**
     * Samples each consecutive pair of points `per` times along the straight segment and pushes
     * each sample sideways along the segment's perpendicular, giving an S-shaped wiggle between
     * points.
     */
    private fun wavy(pts: List<AiPlanPt>, per: Int = 30): String {
        val out = mutableListOf<String>()
        for ((a, b) in pts.zipWithNext()) {
            val dx = b.lon - a.lon
            val dy = b.lat - a.lat
            // The floor keeps the division finite when two consecutive points coincide.
            val len = hypot(dx, dy).coerceAtLeast(1e-9)
            for (i in 0 until per) {
                val t = i / per.toDouble()
                // The offset is zero at both ends of a segment and reaches 12% of the segment
                // length to one side at t = 0.25 and to the other at t = 0.75.
                val off = 0.12 * len * sin(t * PI * 2)
                out += fmt(a.lat + dy * t + dx / len * off, a.lon + dx * t - dy / len * off)
            }
        }
        // Sampling stops short of t = 1, so the last point is added once here, and the list must
        // not be empty; the four-point path in p2pResp gives 3 × 30 + 1 = 91 coordinates.
        out += fmt(pts.last().lat, pts.last().lon)
        return out.joinToString(";")
    }

    private fun p2pResp(): AIPlanResponse {
        val stop = listOf(AIWaypoint(qiandao.name, qiandao.lat, qiandao.lon), linqi)
        val path = listOf(me) + stop.map { AiPlanPt(it.lat, it.lon) } +
                AiPlanPt(qingshan.lat, qingshan.lon)
        val opt = AIRouteOption(
            endName = qingshan.name,
            endLat = qingshan.lat,
            endLon = qingshan.lon,
            startName = "我的位置",
            startLat = me.lat,
            startLon = me.lon,
            waypoints = stop,
            distanceKm = 86,
            polyline = wavy(path),
            durationMin = 130,
        )
        return AIPlanResponse(
            waypoints = stop,
            summary = "前半程走省道,后半程沿溪谷县道,少过城区。",
            quota = quota,
            source = "AI 生成",
            route = opt,
        )
    }

    // Closed, wobbly loop of 91 points around c.
    private fun loopBlob(c: AiPlanPt, phase: Double, scale: Double): List<AiPlanPt> =
        (0..90).map { i ->
            val t = i * 2 * PI / 90
            // With scale 7 and phase 0 at t = 0, this gives 7000 × (1 + 0 + 0.12) = 7840.
            val r = 1000 * scale * (1 + sin(t * 2 + phase) * 0.28 + cos(t * 3 + phase) * 0.12)
            AiPlanPt(c.lat + r * sin(t) / 111_000, c.lon + r * 1.35 * cos(t) / 96_000)
        }

    private fun loopOption(
        c: AiPlanPt,
        phase: Double,
        scale: Double,
        km: Int,
        min: Int,
        waypointNames: List<String>,
    ): AIRouteOption {
        val pts = loopBlob(c, phase, scale)
        val start = pts.first()
        // Waypoints take indices 30 and 60 of the 91 points, one third and two thirds of the way
        // round; a third name would take index 90, the closing point, and a fourth would be out of
        // range.
        return AIRouteOption(
            endName = "临安城区",
            endLat = start.lat,
            endLon = start.lon,  // loop: start == end
            startName = "临安城区",
            startLat = start.lat,
            startLon = start.lon,
            waypoints = waypointNames.mapIndexed { i, name ->
                val wp = pts[(i + 1) * 30]
                AIWaypoint(name, wp.lat, wp.lon)
            },
            summary = "沿山间县道绕一圈,弯道连续,路面多为柏油。",
            distanceKm = km,
            polyline = pts.joinToString(";") { fmt(it.lat, it.lon) },
            durationMin = min,
        )
    }

    /**
     * All three options share the centre but differ in phase and scale, so each outline has its
     * own shape and size.
     */
    private fun loopResp(c: AiPlanPt) = AIPlanResponse(
        routes = listOf(
            loopOption(c, 0.0, 7.0, 64, 110, listOf("太湖源", "指南村")),
            loopOption(c, 1.3, 6.0, 58, 95, listOf("太湖源", "藻溪")),
            loopOption(c, 2.6, 8.0, 72, 125, listOf("青山湖", "藻溪")),
        ),
        quota = quota,
    )
}
