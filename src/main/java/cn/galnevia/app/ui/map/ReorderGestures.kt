/*
 * Installs reorder handling on a row's handle by running reorderHandle once per gesture inside
 * awaitEachGesture, passing every argument through unchanged. awaitEachGesture waits for all
 * pointers to lift before starting the next round. So each press-drag-release is handled
 * separately, and the drag state in from, settling and dy carries over from one gesture to the
 * next.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.reorderGestures(
    index: Int,
    haptic: HapticFeedback,
    settling: MutableState<Boolean>,
    from: MutableState<Int?>,
    count: Int,
    heights: SnapshotStateMap<Int, Int>,
    dy: MutableFloatState,
    draggingChange: State<(Boolean) -> Unit>,
    coroutineScope: CoroutineScope,
    move: State<(Int, Int) -> Unit>,
) = awaitEachGesture {
    // Returning early here, for example while settling, only ends the current gesture; the next
    // press starts a fresh call.
    reorderHandle(
        index = index,
        haptic = haptic,
        settling = settling,
        from = from,
        count = count,
        heights = heights,
        dy = dy,
        draggingChange = draggingChange,
        coroutineScope = coroutineScope,
        move = move,
    )
}
