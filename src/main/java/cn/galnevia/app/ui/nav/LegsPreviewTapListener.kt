/*
 * Handles both map and POI taps by projecting the tap point and every candidate line to screen
 * pixels. It then asks CandidateHit.pick for a leg id within the slop distance and reports that id
 * through the newest selection callback. A missing point, projection or selected id ends the tap
 * silently.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.runtime.State
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng
import java.util.concurrent.atomic.AtomicReference

/** 拾取：把候选可点线投影到屏幕，选出点击处附近的段。 */
internal class LegsPreviewTapListener(
    private val map: BaiduMap,
    private val hitLines: AtomicReference<Map<Int, List<LatLng>>>,
    private val slopPx: Float,
    private val selectedIdNow: State<Int?>,
    private val latestOnSelect: State<((Int) -> Unit)?>,
) : BaiduMap.OnMapClickListener {
    override fun onMapClick(p: LatLng?) = onTap(p)
    override fun onMapPoiClick(p: MapPoi?) = onTap(p?.position)
    private fun onTap(ll: LatLng?) {
        val pt = ll ?: return
        val proj = map.projection ?: return
        val sc = runCatching { proj.toScreenLocation(pt) }.getOrNull() ?: return
        // hitLines is read once per tap. Any point that fails to project is dropped, so a line can
        // reach pick with fewer points or none.
        val screen = hitLines.get().mapValues { (_, pts) ->
            pts.mapNotNull { l -> runCatching { proj.toScreenLocation(l) }.getOrNull()?.let { CandidateHit.Pt(it.x.toFloat(), it.y.toFloat()) } }
        }
        // With no current selection, the tap returns before any picking.
        val hit = CandidateHit.pick(CandidateHit.Pt(sc.x.toFloat(), sc.y.toFloat()), screen, selectedIdNow.value ?: return, slopPx)
        if (hit != null) latestOnSelect.value?.invoke(hit)
    }
}
