/*
 * Turns one press, drag and release into VoiceController calls: pressDown on touch, moved with the
 * vertical drag and a pill-hit flag on each move, then released or gestureInterrupted at the end.
 * Positions go through the attached layout in coords[0] into window coordinates; a refused press
 * swallows the rest of the gesture.
 */
package cn.galnevia.app.ui.map

import androidx.compose.ui.input.pointer.PointerId

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates

/** One hold (press … release/cancel). Tracks finger y vs where it went down; [pillRect]
 *  (window coords) decides pill vs centre. */
internal suspend fun AwaitPointerEventScope.holdZoneGesture(
    coords: Array<LayoutCoordinates?>,
    c: VoiceController,
    pillRect: Array<Rect>,
) {
    // With requireUnconsumed = false, a down already consumed by another handler still starts a
    // hold.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val root = coords[0]?.takeIf { it.isAttached }
    val downY = (root?.localToWindow(down.position) ?: down.position).y
    // A refused press still eats the gesture, so nothing underneath reacts to it.
    if (!c.pressDown()) {
        consumeRestOfGesture(down.id)
        return
    }
    try {
        while (true) {
            val change = awaitPointerEvent().changes
                .firstOrNull { it.id == down.id } ?: continue
            if (!change.pressed) {
                // A release that was already consumed elsewhere counts as an interruption, not a
                // normal release.
                val wasConsumed = change.isConsumed
                change.consume()
                if (wasConsumed) c.gestureInterrupted() else c.released()
                break
            }
            val anchor = coords[0]?.takeIf { it.isAttached }
            val fingerWin = anchor?.localToWindow(change.position)
            val y = fingerWin?.y ?: change.position.y
            val originWin = if (anchor != null)
                anchor.localToWindow(Offset.Zero).y else 0f
            // The pill is hit only when the finger is above the layout's top edge and inside
            // pillRect[0]; with no attached layout the flag is false.
            c.moved(
                y - downY,
                (fingerWin != null) && (fingerWin.y < originWin) &&
                    pillRect[0].contains(fingerWin),
            )
            change.consume()
        }
    } finally {
        // Ends a press that is still active when the gesture stops or is cancelled.
        if (c.pressActive) c.gestureInterrupted()
    }
}

/** 按下被拒时把这一手势余下的事件都吃掉，直到该指针抬起。 */
private suspend fun AwaitPointerEventScope.consumeRestOfGesture(id: PointerId) {
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: continue
        change.consume()
        if (!change.pressed) break
    }
}
