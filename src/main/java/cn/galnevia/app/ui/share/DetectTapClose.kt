/*
 * Maps every tap in a pointer input scope to a close callback.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectTapClose(onClose: () -> Unit) {
    detectTapGestures(onTap = { onClose() })
}
