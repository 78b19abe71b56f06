/*
 * Keeps Baidu map overlays in step with home-screen pins and a single route drawing. showPins
 * compares incoming pins by key against the existing markers, then moves, adds or removes markers
 * and records each pin's action. actionOf later finds that action through the key stored in the
 * marker's extra bundle. showRoute draws the route lines, end markers and POI markers, and redraws
 * only when the route changes. rebuild clears every overlay and replays the last pins and route.
 * camera and point turn map state and coordinates into density-independent units.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.os.Bundle
import androidx.compose.ui.graphics.toArgb
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng

class BaiduHomeDriver(
    private val mapView: TextureMapView, context: Context,
    val me: () -> LatLng?, val canAutoFit: () -> Boolean, val fit: (Double) -> Unit,
    val move: (Double, Double, Double?) -> Unit) {
    /**
     * Screen density, used to turn pixels into dp in camera and point, and dp into pixels for line
     * widths.
     */
    internal val density = context.resources.displayMetrics.density
    /**
     * Markers and actions are keyed by pin key and are added and removed together in showPins.
     */
    private val markers = HashMap<String, Marker>()
    private val actions = HashMap<String, HomePin.Action>()
    private var routeOverlays: List<Overlay> = emptyList()
    /**
     * The last inputs are kept so that rebuild can replay them.
     */
    private var lastPins: List<HomePin> = emptyList()
    private var lastRoute: HomeRouteDrawing? = null

    private val map get() = mapView.map

    /**
     * Returns null until the view has a size and the map status has a target and a bound with
     * positive spans. For example, a width of 1080 px at density 2.75 is reported as about 392.7
     * dp.
     */
    fun camera(): HomeCamera? {
        if (mapView.width <= 0 || mapView.height <= 0) return null
        val s = map.mapStatus ?: return null
        val t = s.target ?: return null
        val b = s.bound ?: return null
        val latSpan = b.northeast.latitude - b.southwest.latitude
        val lngSpan = b.northeast.longitude - b.southwest.longitude
        if (latSpan <= 0 || lngSpan <= 0) return null
        val center = point(t.latitude, t.longitude) ?: return null
        return HomeCamera(s.zoom.toDouble(), t.latitude, t.longitude, latSpan, lngSpan,
            center.x, center.y, mapView.width / density, mapView.height / density)
    }

    fun point(lat: Double, lon: Double): HomeRoutesRule.Pt? {
        // A missing projection or a thrown exception both give null.
        val p = runCatching { map.projection?.toScreenLocation(LatLng(lat, lon)) }.getOrNull() ?: return null
        return HomeRoutesRule.Pt(p.x / density, p.y / density)
    }

    fun showPins(pins: List<HomePin>) {
        lastPins = pins
        val keep = HashSet<String>()
        for (pin in pins) keep.add(pin.key)
        // filter copies the stale keys into a new list, so entries can be removed from markers
        // while looping.
        for (k in markers.keys.filter { !keep.contains(it) }) {
            runCatching { markers[k]?.remove() }
            markers.remove(k)
            actions.remove(k)
        }
        for (pin in pins) {
            actions[pin.key] = pin.action
            val marker = markers[pin.key]
            if (marker != null) {
                val ll = LatLng(pin.lat, pin.lon)
                // Only the position is updated, so a pin whose art changes keeps its old icon
                // until rebuild.
                if (marker.position?.latitude != ll.latitude || marker.position?.longitude != ll.longitude)
                    marker.position = ll
                continue
            }
            val (ax, ay) = HomePinImages.anchor(pin.art, density)
            val options = MarkerOptions()
                .position(LatLng(pin.lat, pin.lon))
                .icon(BitmapDescriptorFactory.fromBitmap(HomePinImages.bitmap(pin.art, density)))
                .anchor(ax, ay)
                .zIndex(zOf(pin.art))
                .extraInfo(Bundle().apply { putString(KEY, pin.key) })
            // When addOverlay gives back no Marker, the pin gets no marker, but its action stays
            // recorded.
            markers[pin.key] = map.addOverlay(options) as? Marker ?: continue
        }
    }

    /**
     * Draw order from top down: top or selected pins at 50, bubbles at 40, POIs at 35, dots at 20.
     */
    private fun zOf(art: HomePinArt): Int = when (art) {
        is HomePinArt.Cluster -> if (art.top) Z_TOP else Z_BUBBLE
        is HomePinArt.Bubble -> if (art.selected) Z_TOP else Z_BUBBLE
        is HomePinArt.Poi -> Z_POI
        HomePinArt.Dot -> Z_DOT
    }

    fun showRoute(route: HomeRouteDrawing?) {
        // Redraw only when the route changed or its overlays were cleared
        if (route == lastRoute && (route == null || routeOverlays.isNotEmpty())) return
        lastRoute = route
        for (o in routeOverlays) runCatching { o.remove() }
        routeOverlays = emptyList()
        // A path needs two points to form a line, and any old overlays have already been removed.
        if (route == null || route.path.size < 2) return
        val points = route.path.map { LatLng(it.lat, it.lon) }
        val out = ArrayList<Overlay>()
        // One colour is supplied for each gradient index, taken from the cumulative lengths along
        // the path.
        val idx = HomeRoutesRule.gradientIndexes(HomeRoutesRule.cumulativeLengths(route.path))
        val stops = HomeRouteStyle.stops
        fun px(dp: Float) = (dp * density).toInt()
        fun line(w: Float, z: Int, colors: List<Int>) =
            PolylineOptions().points(points).width(px(w)).zIndex(z)
                .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                .isGradient(true).colorsValues(colors)
        fun add(opts: OverlayOptions) {
            runCatching { map.addOverlay(opts) }.getOrNull()?.let { out.add(it) }
        }

        // Wide card-coloured outline under the gradient line
        add(line(4f + 4f, Z_LINE, idx.map { AppColors.card.toArgb() }))
        // A 5 dp gradient line at z 11 sits on the 8 dp outline at z 10, leaving a (8-5)/2 = 1.5
        // dp border on each side.
        add(line(4f + 1f, 11, idx.map { stops[it] }))

        val start = points.first()
        val end = points.last()
        // A loop gets one marker at its start, while an open route gets separate start and end
        // markers.
        if (route.isLoop) {
            add(MarkerOptions().position(start).icon(wtLoopDotMarker()).anchor(0.5f, 0.5f).zIndex(Z_END))
        } else {
            add(MarkerOptions().position(start).icon(wtStartDotMarker()).anchor(0.5f, 0.5f).zIndex(Z_END))
            add(MarkerOptions().position(end).icon(wtEndDotMarker()).anchor(0.5f, 0.5f).zIndex(Z_END))
        }

        // POI markers carry no KEY extra, so actionOf returns null for them.
        for (p in route.pois) {
            val art = HomePinArt.Poi(p.name)
            val (ax, ay) = HomePinImages.anchor(art, density)
            add(MarkerOptions()
                .position(LatLng(p.lat, p.lon))
                .icon(BitmapDescriptorFactory.fromBitmap(HomePinImages.bitmap(art, density)))
                .anchor(ax, ay)
                .zIndex(Z_POI))
        }
        routeOverlays = out
    }

    /**
     * Clearing lastRoute makes showRoute treat the replayed route as new.
     */
    fun rebuild() {
        for (m in markers.values) runCatching { m.remove() }
        markers.clear()
        for (o in routeOverlays) runCatching { o.remove() }
        routeOverlays = emptyList()
        val pins = lastPins
        val route = lastRoute
        lastRoute = null
        showPins(pins)
        showRoute(route)
    }

    fun actionOf(marker: Marker): HomePin.Action? =
        marker.extraInfo?.getString(KEY)?.let { actions[it] }

    private companion object {
        /**
         * Bundle key under which each pin marker stores its pin key.
         */
        const val KEY = "wtHomePin"
        const val Z_END = 30
        const val Z_POI = 35
        const val Z_BUBBLE = 40
        const val Z_TOP = 50
        const val Z_DOT = 20
        const val Z_LINE = 10
    }
}
