package cn.galnevia.app.data

import cn.galnevia.app.navi.NaviEngine
import kotlinx.coroutines.delay

/**
 * 等 NaviEngine 的 auth 不再是 UNKNOWN;每 100ms 轮询一次。
 */
suspend fun localMotoDownAwaiting() {
    // inited alone does not end this wait, unlike awaitEngineInit. There is no timeout.
    while (NaviEngine.auth == NaviEngine.Auth.UNKNOWN) delay(100)
}
