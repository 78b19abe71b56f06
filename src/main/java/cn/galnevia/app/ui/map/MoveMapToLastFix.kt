/*
 * Pans the map to a single location fix and leaves the map untouched when LastFix.locateOnce
 * yields null.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng

internal suspend fun moveMapToLastFix(
    context: Context,
    view: TextureMapView,
) {
    val fix: AiPlanPt = LastFix.locateOnce(context) ?: return
    // runCatching swallows any exception from the map call, so a failed animation never reaches
    // the caller.
    runCatching {
        view.map.animateMapStatus(
            MapStatusUpdateFactory.newLatLng(LatLng(fix.lat, fix.lon)),
        )
    }
}
