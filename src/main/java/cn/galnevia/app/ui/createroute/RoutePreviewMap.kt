/*
 * Hosts a map view inside Compose and redraws route overlays whenever its inputs change, and also
 * holds a small colour table for terrain categories. One map view is kept per composition and
 * follows the lifecycle owner's resume and pause events. MapViewDisposable receives the owner, the
 * observer and the view. Each time planPoints, planLabel, legs or userMoved change, the map is
 * cleared, legs are drawn as polylines and plan points as markers. The camera is then fitted to
 * every drawn point.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.ui.map.EmbeddedMapHost
import cn.galnevia.app.ui.map.MapViewDisposable
import cn.galnevia.app.ui.map.wtEndDotMarker
import cn.galnevia.app.ui.map.wtLoopDotMarker
import cn.galnevia.app.ui.map.wtStartDotMarker
import cn.galnevia.app.ui.map.wtViaDotMarker
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds

/**
 * 路线预览地图：按 [legs]（「经度,纬度;…」折线 + 颜色）画线，[planPoints] 首尾画起终点、中间画途经点，
 * 再把全部点收进视野。[userMoved] 为 true 表示首尾相接的环线，只在起点画环线标。
 */
@Composable
fun RoutePreviewMap(
    planPoints: List<AiPlanPt>,
    planLabel: String,
    modifier: Modifier = Modifier,
    userMoved: Boolean? = null,
    legs: List<Pair<String, Color>> = emptyList(),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps the same view across recompositions, so the lifecycle effect and the drawing
    // effect act on one instance.
    val mapView = remember { TextureMapView(context) }
    DisposableEffect(lifecycleOwner, mapView) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // The last expression becomes the effect's dispose result. It is also where the observer
        // added above is handed over.
        MapViewDisposable(lifecycleOwner, obs, mapView)
    }
    // The effect restarts on any change to these keys. Restarting cancels the previous run and
    // redraws from scratch.
    LaunchedEffect(planPoints, planLabel, legs, userMoved) {
        val map = mapView.map
        // Clearing first keeps repeated runs from stacking old overlays.
        map.clear()
        val all = ArrayList<LatLng>()
        for ((line, color) in legs) {
            val pts = Endpoints.parseLonLat(line).map { LatLng(it.lat, it.lon) }
            // Legs with fewer than two parsed points are skipped and do not count toward the
            // camera bounds.
            if (pts.size < 2) continue
            all += pts
            // Overlay failures are swallowed, so one bad polyline or marker does not stop the rest
            // from drawing.
            runCatching { map.addOverlay(PolylineOptions().points(pts).width(10).color(color.toArgb())) }
        }
        planPoints.forEachIndexed { i, p ->
            val at = LatLng(p.lat, p.lon)
            all += at
            // When userMoved is true, the first point gets the loop marker and the last gets none,
            // because it closes the loop on the start. With a single point, the i == 0 branch
            // wins.
            val icon = when {
                i == 0 -> if (userMoved == true) wtLoopDotMarker() else wtStartDotMarker()
                i == planPoints.lastIndex -> if (userMoved == true) null else wtEndDotMarker()
                else -> wtViaDotMarker()
            } ?: return@forEachIndexed
            runCatching { map.addOverlay(MarkerOptions().position(at).icon(icon).anchor(0.5f, 0.5f)) }
        }
        // With nothing drawn, the camera is left where it was.
        if (all.isEmpty()) return@LaunchedEffect
        val b = LatLngBounds.Builder()
        all.forEach { b.include(it) }
        runCatching {
            // A single point is centred at zoom 14 rather than fitted to bounds that would
            // collapse to that one point.
            if (all.size == 1) map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(all[0], 14f))
            else map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build()))
        }
    }
    AndroidView({ EmbeddedMapHost(it, mapView) }, modifier)
}

/** 途经点地形类别 → 时间线圆点颜色；未知类别按 other。 */
internal object TerrainMeta {
    /**
     * Several category strings share a colour. Any unlisted category, including an empty one, gets
     * the brand colour.
     */
    fun col(category: String): Color = when (category) {
        "mountain", "pass", "twisty" -> AppColors.warnDeep
        "water", "lake" -> AppColors.roadExpress
        "town" -> AppColors.pointEnd
        "greenway", "park" -> AppColors.roadNational
        else -> AppColors.brand
    }
}
