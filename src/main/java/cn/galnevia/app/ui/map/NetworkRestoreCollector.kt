/*
 * Collects connectivity flags and signals the resolver once for each offline-to-online edge.
 */
package cn.galnevia.app.ui.map

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * 网络状态边沿检测：仅在 false→true 时通知 [startFix] 网络已恢复；
 * prev 记录上一次的状态。
 */
internal class NetworkRestoreCollector(
    private val prev: Ref.BooleanRef,
    private val startFix: StartFixResolver,
) : FlowCollector<Boolean> {

    override suspend fun emit(e: Boolean) {
        // For the sequence false, true, true, only the second value notifies.
        if (e && !prev.element) {
            startFix.networkRestored()
        }
        prev.element = e
    }
}
