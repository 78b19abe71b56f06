/*
 * Runs one press-and-drag on row index's handle. It waits for the press and claims the drag by
 * writing index into from. It then streams the vertical offset into dy, clamped to the space above
 * and below the row, and hands off to finishReorder when the pointer is released. settling and
 * from act as a lock, so a second drag cannot begin while one is active or settling.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope

/**
 * 按住拖动手柄即可重排，无需长按。
 * 先 awaitFirstDown（手指已按下），再走底层 drag 事件跟踪纵向位移。
 */
internal suspend fun AwaitPointerEventScope.reorderHandle(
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
) {
    // requireUnconsumed = false lets the press be seen even if another handler already consumed
    // it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Another drag or a settle is in progress, so the press is ignored and left unconsumed.
    if (settling.value || from.value != null) return
    val heightList = reorderableRowHeights(count, heights)
    // With row heights 40, 50, 60 and index 1, above is 40 and below is 60. So dy ranges from -40
    // to 60.
    val above = heightList.take(index).sum()
    val below = heightList.drop(index + 1).sum()
    from.value = index
    dy.floatValue = 0f
    draggingChange.value(true)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    down.consume()
    var total = 0f
    // total keeps the unclamped sum, so after overshooting an edge the row stays pinned there
    // until the finger comes back past it.
    drag(down.id) { change: PointerInputChange ->
        total += change.positionChange().y
        dy.floatValue = total.coerceIn(-above, below)
        change.consume()
    }
    // Runs once drag returns, whether the pointer lifted or the drag was cancelled.
    finishReorder(
        coroutineScope = coroutineScope,
        from = from,
        settling = settling,
        count = count,
        heights = heights,
        dy = dy,
        haptic = haptic,
        move = move,
        draggingChange = draggingChange,
    )
}
