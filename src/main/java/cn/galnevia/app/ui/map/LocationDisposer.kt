/*
 * Detaches the given location listener from the client on disposal; this disposer does not stop
 * the client itself.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.location.LocationClient

/** 离页时摘除定位回调。 */
internal class LocationDisposer(
    private val locClient: LocationClient,
    private val listener: FixLocationListener,
) : DisposableEffectResult {

    override fun dispose() {
        locClient.unRegisterLocationListener(listener)
    }
}
