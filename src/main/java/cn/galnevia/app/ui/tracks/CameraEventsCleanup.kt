/*
 * Disposal hook that replaces the onStart, onFinish and onTouch callbacks of CameraEvents with
 * empty lambdas.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult

/** [CameraEvents] 清空（dispose 时把三个回调重置为空操作）。 */
internal class CameraEventsCleanup(
    private val events: CameraEvents,
) : DisposableEffectResult {
    override fun dispose() {
        events.onStart = {}
        events.onFinish = {}
        events.onTouch = {}
    }
}
