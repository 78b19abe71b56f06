package cn.galnevia.app.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.TextureMapView

/**
 * Receives a zoom level (extra "z") and animates the map to it, treating the zoom as a user
 * gesture.
 */
internal class ZoomBroadcastReceiver(
    private val routesGesture: BooleanArray,
    private val routesGestured: BooleanArray,
    private val routes: HomeRoutesState,
    private val camGesturedState: MutableState<Boolean>,
    private val mapView: TextureMapView,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent or extra reads as 0, and any non-positive zoom is ignored.
        val z = intent?.getFloatExtra("z", 0f) ?: 0f
        if (z <= 0f) return
        // Mark the zoom as a user gesture for the routes and the camera.
        routesGesture[0] = true
        routesGestured[0] = true
        camGesturedState.value = true
        routes.gestureBegan()
        // The gesture flags are already set, so routes see a gesture even if this animation
        // throws. 300 is the animation length in ms.
        runCatching {
            mapView.map.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().zoom(z).build()),
                300,
            )
        }
    }
}
