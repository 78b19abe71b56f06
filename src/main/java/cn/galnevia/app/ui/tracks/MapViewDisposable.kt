/*
 * Cleans up a map screen when a Compose DisposableEffect ends, first detaching the lifecycle
 * observer and then destroying the map view.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.TextureMapView

/** 释放时移除生命周期观察并销毁 MapView */
internal class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: TextureMapView
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before destroying, so it gets no further lifecycle events from
        // this owner.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
