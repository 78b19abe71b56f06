/*
 * Disposal hook that stops the DeviceHeading source when its Compose effect is disposed.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.map.DeviceHeading

/** [DeviceHeading] 停止（dispose 时 stop）。 */
class HeadingStopCleanup(
    private val heading: DeviceHeading,
) : DisposableEffectResult {
    override fun dispose() = heading.stop()
}
