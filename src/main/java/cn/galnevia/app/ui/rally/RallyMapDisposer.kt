/*
 * Compose disposal result that tears down the rally map. It removes the lifecycle observer first,
 * so later lifecycle events no longer reach it, then clears the overlays and finally destroys the
 * map view.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.TextureMapView

/**
 * 收尾：移除生命周期观察者、清理覆盖物并销毁地图视图。
 */
internal class RallyMapDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val overlays: RallyMapOverlays,
    private val mapView: TextureMapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        overlays.clear()
        mapView.onDestroy()
    }
}
