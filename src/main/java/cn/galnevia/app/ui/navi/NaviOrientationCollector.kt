/*
 * Ignores each emitted pair and just calls applyOrientation, so every emission re-applies the
 * screen orientation.
 */
package cn.galnevia.app.ui.navi

import kotlinx.coroutines.flow.FlowCollector

/** 方向相关设置变化时重新应用屏幕方向。 */
internal class NaviOrientationCollector<T>(private val activity: NaviActivity) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        activity.applyOrientation()
    }
}
