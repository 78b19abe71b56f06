/*
 * Steps at once, runs repeatStep in the given scope, and cancels that job when the press ends.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 半位短按一步，按住则自动重复；松手或 on 变为 false 即停 🐺 */
internal suspend fun PressGestureScope.holdToRepeat(scope: CoroutineScope, on: State<Boolean>, step: State<() -> Unit>) {
    if (!on.value) return
    step.value()
    // Launched rather than awaited, so tryAwaitRelease can run alongside it.
    val job = scope.launch { repeatStep(on, step) }
    tryAwaitRelease()
    job.cancel()
}
