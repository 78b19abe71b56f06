/*
 * Unregisters a cross-window blur listener from its WindowManager when a Compose disposable effect
 * ends; it needs Android S, where that listener API exists.
 */
package cn.galnevia.app.ui.map

import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.compose.runtime.DisposableEffectResult
import java.util.function.Consumer

/** Removes the cross-window blur listener when disposed. */
@RequiresApi(Build.VERSION_CODES.S)
internal class CrossWindowBlurDisposable(
    private val wm: WindowManager,
    private val l: Consumer<Boolean>,
) : DisposableEffectResult {
    override fun dispose() = wm.removeCrossWindowBlurEnabledListener(l)
}
