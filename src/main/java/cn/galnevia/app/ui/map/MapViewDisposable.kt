/*
 * Cleanup returned from a DisposableEffect that ties a map view to a lifecycle.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.TextureMapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
    private val mapView: TextureMapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before onDestroy, so no lifecycle event can reach the view after
        // it is destroyed.
        lifecycleOwner.lifecycle.removeObserver(obs)
        mapView.onDestroy()
    }
}
