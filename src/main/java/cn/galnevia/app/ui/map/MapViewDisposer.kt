/*
 * Tears down the map page when its effect leaves composition. It removes the lifecycle observer,
 * stops location and heading updates, clears the map's status, loaded and touch callbacks and the
 * layout listener, and then destroys the map view.
 */
package cn.galnevia.app.ui.map

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.TextureMapView

internal class MapViewDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
    private val locClient: LocationClient,
    private val heading: DeviceHeading,
    private val mapView: TextureMapView,
    private val anchorOnLayout: View.OnLayoutChangeListener,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
        locClient.stop()
        heading.stop()
        mapView.map.setOnMapStatusChangeListener(null)
        mapView.map.setOnMapLoadedCallback(null)
        mapView.map.setOnMapTouchListener(null)
        mapView.removeOnLayoutChangeListener(anchorOnLayout)
        // Destroy comes last, after the resets above that still go through mapView.map.
        mapView.onDestroy()
    }
}
