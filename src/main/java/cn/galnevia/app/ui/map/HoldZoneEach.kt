/*
 * Runs the hold-zone handler once per pointer gesture, repeating while the pointer-input coroutine
 * lives, and passes the shared layout holders through unchanged.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

/** Runs [holdZoneGesture] for each gesture. */
internal suspend fun PointerInputScope.holdZoneEach(
    coords: Array<LayoutCoordinates?>,
    c: VoiceController,
    pillRect: Array<Rect>,
) {
    awaitEachGesture { holdZoneGesture(coords, c, pillRect) }
}
