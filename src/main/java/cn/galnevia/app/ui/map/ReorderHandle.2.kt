/*
 * Draws a row's reorder grip and connects the drag gesture to it. handleDrag builds the gesture
 * handler from the caller's shared reorder state (settling flag, source index, row heights, drag
 * offset) and the move and dragging callbacks, and that handler runs as the grip's pointer-input
 * block. Every mutable holder belongs to the caller.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

/**
 * 拖动把手：在把手上拖动即可调整该行在列表中的位置，组合体只摆放把手图标。
 */
@Composable
internal fun ReorderHandle(
    index: Int,
    move: State<(Int, Int) -> Unit>,
    count: Int,
    settling: MutableState<Boolean>,
    from: MutableState<Int?>,
    heights: SnapshotStateMap<Int, Int>,
    dragOffset: MutableFloatState,
    dragging: State<(Boolean) -> Unit>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
) {
    // The gesture handler is rebuilt only when its inputs change; `move` and
    // `dragging` are read through their State holders so the latest callbacks apply.
    val handleDrag = remember(index, count, move, haptic, scope, dragging) {
        // The holders go in as objects rather than their current values, so the handler reads and
        // writes them live while a drag is in progress.
        handleDrag(
            index = index,
            haptic = haptic,
            settling = settling,
            from = from,
            count = count,
            heights = heights,
            offset = dragOffset,
            dragging = dragging,
            scope = scope,
            move = move,
        )
    }
    // Keyed on index and count, so the pointer-input coroutine restarts when the row's position or
    // the list size changes.
    Box(
        Modifier.size(REORDER_HANDLE_W, 36.dp).pointerInput(index, count, handleDrag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description.
        Icon(
            Icons.Filled.Menu,
            null,
            Modifier.size(22.dp),
            tint = AppColors.sub_0d7,
        )
    }
}
