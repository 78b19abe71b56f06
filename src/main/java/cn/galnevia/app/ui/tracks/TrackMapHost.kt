/*
 * Shared state for one map host: two atomic flags that start false and a signal that completes at
 * most once.
 */
package cn.galnevia.app.ui.tracks

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred

/**
 * 地图宿主的一次性状态：[loaded] / [registered] 两个标志与完成信号 [signal]。
 */
internal class TrackMapHost {
    val loaded = AtomicBoolean(false)
    val signal = CompletableDeferred<Unit>()
    val registered = AtomicBoolean(false)
}
