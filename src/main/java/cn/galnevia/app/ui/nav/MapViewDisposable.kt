/*
 * Ties map view cleanup to a Compose DisposableEffect: on dispose it detaches the lifecycle
 * observer, then destroys the view.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.TextureMapView

internal class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: TextureMapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no later lifecycle event reaches the view after
        // onDestroy.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
