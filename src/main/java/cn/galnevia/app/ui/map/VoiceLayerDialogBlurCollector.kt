/*
 * Sets the window's blur-behind radius to each emitted fraction times blurPx, rounded: 0.5 with
 * blurPx 40 gives 20.
 */
package cn.galnevia.app.ui.map

import android.view.Window
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

internal class VoiceLayerDialogBlurCollector(
    private val w: Window,
    private val blurPx: Float,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        setBlurBehind(w, (blurPx * value).roundToInt(), true)
    }
}
