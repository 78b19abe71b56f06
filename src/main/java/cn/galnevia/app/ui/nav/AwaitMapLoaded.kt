/*
 * Suspends the caller until the Baidu map reports loaded; the callback sets the shared flag and
 * resumes it.
 */
package cn.galnevia.app.ui.nav

import com.baidu.mapapi.map.BaiduMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun awaitMapLoaded(map: BaiduMap, loaded: AtomicBoolean) {
    suspendCancellableCoroutine<Unit> { cont -> map.setOnMapLoadedCallback(LegsPreviewMapLoadedCallback(loaded, cont)) }
}
