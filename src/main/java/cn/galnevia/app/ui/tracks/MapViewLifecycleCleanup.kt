/*
 * Disposal hook that removes the lifecycle observer from its owner and then calls onDestroy on the
 * TextureMapView, so the observer is detached before the view is destroyed.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.TextureMapView

class MapViewLifecycleCleanup(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: TextureMapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
