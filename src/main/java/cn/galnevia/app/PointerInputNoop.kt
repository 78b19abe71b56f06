package cn.galnevia.app

import androidx.compose.ui.input.pointer.PointerInputScope

// Empty pointer input handler.
private suspend fun PointerInputScope.pointerInputNoop() {
}
