/*
 * Loops step calls until the coroutine is cancelled or on turns false.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 半位自动重复：按住 ≥400ms 后每 80ms 一步 🐺 */
internal suspend fun CoroutineScope.repeatStep(on: State<Boolean>, step: State<() -> Unit>) {
    delay(400)
    while (isActive && on.value) {
        // Reads step.value on each pass, so a newer lambda takes effect mid-hold.
        step.value()
        delay(80)
    }
}
