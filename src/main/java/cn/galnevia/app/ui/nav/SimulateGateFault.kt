/*
 * Suspending helper that always throws IllegalStateException to simulate a failure inside the
 * gate.
 */
package cn.galnevia.app.ui.nav

suspend fun simulateGateFault() {
    throw IllegalStateException("夹具:模拟闸内抛异常")
}
