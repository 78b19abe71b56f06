/*
 * Connects a pointer's press events to holdToRepeat, whose repeat jobs run in the receiver scope.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** 半位点击：按下时交给 holdToRepeat 处理 🐺 */
internal suspend fun CoroutineScope.stepOnTap(pointer: PointerInputScope, on: State<Boolean>, step: State<() -> Unit>) {
    // No onTap is set, so the step fires from onPress.
    pointer.detectTapGestures(onPress = { holdToRepeat(this@stepOnTap, on, step) })
}
