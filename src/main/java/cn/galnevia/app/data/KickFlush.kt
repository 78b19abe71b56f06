/*
 * Suspends until one store flush finishes, then returns.
 */
package cn.galnevia.app.data

/**
 * 触发一次 [MotoGateStore.flush]。
 */
suspend fun kickFlush() {
    MotoGateStore.flush()
}
