package cn.galnevia.app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.parseBd09Polyline
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 分段走线预览图:逐段按路面着色(地面 / 高速);有候选时先画其它候选(灰)再画选中的,点线可切候选。
 * [bleedStart] / [bodyPadDp] 为左侧被遮住的宽度(dp),收视野时让开。
 */
@Composable
fun LegsPreviewMap(
    legs: List<NavLeg>,
    modifier: Modifier,
    candidates: CandidateMap? = null,
    bleedStart: Float = 0f,
    bodyPadDp: Float = 0f,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapView = remember { TextureMapView(context) }
    val loaded = remember { AtomicBoolean(false) }
    val hitLines = remember { AtomicReference<Map<Int, List<LatLng>>>(emptyMap()) }
    val selectedIdNow = rememberUpdatedState(candidates?.selectedId)
    val latestOnSelect = rememberUpdatedState(candidates?.onSelect)
    val density = context.resources.displayMetrics.density
    DisposableEffect(lifecycleOwner, mapView) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        mapView.map.setOnMapClickListener(LegsPreviewTapListener(mapView.map, hitLines, 24 * density, selectedIdNow, latestOnSelect))
        MapViewDisposable(lifecycleOwner, obs, mapView)
    }
    LaunchedEffect(legs, candidates?.items, candidates?.selectedId, bleedStart, bodyPadDp) {
        val map = mapView.map
        if (!loaded.get()) awaitMapLoaded(map, loaded)
        map.clear()
        val all = ArrayList<LatLng>()
        val lines = HashMap<Int, List<LatLng>>()
        // 其它候选在下层,灰色
        candidates?.items?.forEach { c ->
            val id = c.id ?: return@forEach
            val pts = c.legs.flatMap { parseBd09Polyline(it.polyline.orEmpty()) }
            if (pts.size < 2) return@forEach
            lines[id] = pts
            all += pts
            if (id != candidates.selectedId) {
                runCatching { map.addOverlay(PolylineOptions().points(pts).width(8).color(candidateGrey.toArgb())) }
            }
        }
        hitLines.set(lines)
        for (leg in legs) {
            val pts = parseBd09Polyline(leg.polyline.orEmpty())
            if (pts.size < 2) continue
            all += pts
            val color = when {
                candidates != null -> AppColors.brand
                leg.isExpress -> AppColors.roadExpress
                else -> AppColors.roadNational
            }
            runCatching { map.addOverlay(PolylineOptions().points(pts).width(10).color(color.toArgb())) }
        }
        if (all.isEmpty()) return@LaunchedEffect
        val pad = ((bleedStart + bodyPadDp) * density).toInt()
        runCatching { map.setViewPadding(pad, 0, 0, 0) }
        val b = LatLngBounds.Builder()
        all.forEach { b.include(it) }
        runCatching { map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build())) }
    }
    AndroidView({ mapView }, modifier)
}
