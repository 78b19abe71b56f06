/*
 * Disposal hook that stops the Baidu LocationClient, then unregisters the given listener from it
 * and writes an info log under the WTZoom tag.
 */
package cn.galnevia.app.ui.tracks

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.LocationClient

/** [LocationClient] 停止 + 反注册 listener（dispose 时）。 */
class LocationClientCleanup(
    private val client: LocationClient,
    private val listener: BDAbstractLocationListener,
) : DisposableEffectResult {
    override fun dispose() {
        client.stop()
        client.unRegisterLocationListener(listener)
        Log.i("WTZoom", "开始屏定位:关")
    }
}
