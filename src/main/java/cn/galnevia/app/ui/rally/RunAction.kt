/*
 * Wraps body in coroutineScope; any exception from body reaches the caller.
 */
package cn.galnevia.app.ui.rally

import kotlinx.coroutines.coroutineScope

/** 在一个协程作用域里跑一次 body;异常照常抛出。 */
internal suspend fun runAction(body: suspend () -> Unit) {
    coroutineScope {
        body()
    }
}
