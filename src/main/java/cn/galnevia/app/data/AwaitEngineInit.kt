package cn.galnevia.app.data

import cn.galnevia.app.navi.NaviEngine
import kotlinx.coroutines.delay

/**
 * 等 NaviEngine 就绪:auth 已不是 UNKNOWN,或引擎已初始化,二者任一即返回;每 250ms 轮询一次。
 */
suspend fun awaitEngineInit() {
    // There is no timeout: this stops only when either condition changes or the coroutine is
    // cancelled at delay.
    while (NaviEngine.auth == NaviEngine.Auth.UNKNOWN && !NaviEngine.inited) {
        delay(250)
    }
}
