/*
 * Bridges the map-loaded callback into a coroutine by recording the loaded state in the shared
 * flag, then resuming the waiting continuation.
 */
package cn.galnevia.app.ui.nav

import com.baidu.mapapi.map.BaiduMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 等地图就绪再恢复挂起的协程。 */
internal class LegsPreviewMapLoadedCallback(
    private val loaded: AtomicBoolean,
    private val cont: CancellableContinuation<Unit>,
) : BaiduMap.OnMapLoadedCallback {
    override fun onMapLoaded() {
        loaded.set(true)
        // The isActive check skips resuming if the continuation was cancelled or already resumed
        // by an earlier callback.
        if (cont.isActive) cont.resume(Unit)
    }
}
