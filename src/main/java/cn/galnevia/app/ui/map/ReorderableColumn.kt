/*
 * Shows a column of rows that can be dragged into a new order. Each row has a handle on its right,
 * and the handle gestures write the dragged row index, its vertical offset and a settling flag
 * into state shared by every row. On each composition, every row works out its own translation
 * from that state, the measured row heights and ReorderMath. On release, finishReorder animates
 * the offset to its resting value, then reports the move and clears the state. Screen-reader
 * actions skip all this and call onMove one step at a time.
 */
package cn.galnevia.app.ui.map

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 拖动把手的宽度。 */
internal val REORDER_HANDLE_W = 36.dp

/**
 * 可拖动排序的行列：每行右侧一个 [ReorderHandle]，拖动时其它行让位，松手后交给 [onMove]；
 * 读屏可用「上移 / 下移」动作。[row] 收到行号、是否正被拖动与当前位移（像素）。
 */
@Composable
internal fun ReorderableColumn(
    itemCount: Int,
    onMove: (Int, Int) -> Unit,
    onDragging: (Boolean) -> Unit,
    row: @Composable (index: Int, dragged: Boolean, offsetPx: Float) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Row heights in pixels keyed by row index, filled by onSizeChanged. Rows not yet measured
    // count as 0 through reorderableRowHeights.
    val heights = remember { mutableStateMapOf<Int, Int>() }
    // Index of the row being dragged; null means no drag, so every row's shift is 0.
    val from = remember { mutableStateOf<Int?>(null) }
    // True while finishReorder animates the release; it is passed to the handle together with the
    // other drag state.
    val settling = remember { mutableStateOf(false) }
    val dy = remember { mutableFloatStateOf(0f) }
    // Wrapped in updated state so the gesture coroutine and the settle coroutine, which outlive a
    // single composition, call the latest callbacks and not the ones captured when they started.
    val move = rememberUpdatedState(onMove)
    val dragging = rememberUpdatedState(onDragging)
    Column(Modifier.fillMaxWidth()) {
        for (i in 0 until itemCount) {
            val f = from.value
            val list = reorderableRowHeights(itemCount, heights)
            // The dragged row follows the finger by the raw offset. Every other row gets a
            // displacement from the target slot implied by that offset and from the dragged row's
            // height, which counts as 0 if it is unmeasured.
            val shift = when {
                f == null -> 0f
                f == i -> dy.floatValue
                else -> ReorderMath.displacement(i, f, ReorderMath.target(f, dy.floatValue, list), list.getOrElse(f) { 0f })
            }
            // zIndex 1 draws the dragged row above the rows it passes over. translationY moves
            // rows only at draw time, so the heights that onSizeChanged measures are unaffected by
            // the shift.
            Row(
                Modifier.fillMaxWidth()
                    .onSizeChanged { heights[i] = it.height }
                    .zIndex(if (f == i) 1f else 0f)
                    .graphicsLayer { translationY = shift }
                    .semantics {
                        // The first row gets no move-up action and the last gets no move-down.
                        // Each action calls onMove at once with the neighbouring index, with no
                        // animation.
                        customActions = buildList {
                            if (i > 0) add(CustomAccessibilityAction(MapPickCopy.MOVE_UP) { onMove(i, i - 1); true })
                            if (i < itemCount - 1) add(CustomAccessibilityAction(MapPickCopy.MOVE_DOWN) { onMove(i, i + 1); true })
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row content gets the same shift that was applied to the layer, so it can
                // react to the offset.
                Box(Modifier.weight(1f)) { row(i, f == i, shift) }
                // Every handle shares the same drag state objects, so a drag started on one row
                // moves all the others.
                ReorderHandle(i, move, itemCount, settling, from, heights, dy, dragging, haptic, scope)
            }
        }
    }
}

/** 各行已量得的高度（像素），未量到的按 0。 */
internal fun reorderableRowHeights(count: Int, heights: SnapshotStateMap<Int, Int>): List<Float> =
    List(count) { (heights[it] ?: 0).toFloat() }

/** 松手：算出落点，位移动画到位后交给 [move]，再清掉拖动状态。 */
internal fun finishReorder(
    coroutineScope: CoroutineScope,
    from: MutableState<Int?>,
    settling: MutableState<Boolean>,
    count: Int,
    heights: SnapshotStateMap<Int, Int>,
    dy: MutableFloatState,
    haptic: HapticFeedback,
    move: State<(Int, Int) -> Unit>,
    draggingChange: State<(Boolean) -> Unit>,
) {
    // A release with no drag in progress does nothing.
    val f = from.value ?: return
    val list = reorderableRowHeights(count, heights)
    // The target slot is fixed from the offset at release time, before any animation runs.
    val to = ReorderMath.target(f, dy.floatValue, list)
    settling.value = true
    coroutineScope.launch {
        val anim = Animatable(dy.floatValue)
        // Animates from the current offset to the resting offset of the target slot over 150ms.
        // Each frame is written to the shared offset, so the dragged row and the rows making room
        // keep moving together.
        anim.animateTo(ReorderMath.settleOffset(f, to, list), tween(150)) { dy.floatValue = value }
        // If the row is dropped back on its own slot, it only animates back into place, with no
        // haptic and no move callback.
        if (to != f) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            move.value(f, to)
        }
        // The state is cleared only after move has run, which sets every row's shift back to 0 in
        // the next composition.
        from.value = null
        dy.floatValue = 0f
        settling.value = false
        draggingChange.value(false)
    }
}

/** 把手的手势处理：每次按下都可以开始一次拖动（见 [reorderGestures]）。 */
internal fun handleDrag(
    index: Int,
    haptic: HapticFeedback,
    settling: MutableState<Boolean>,
    from: MutableState<Int?>,
    count: Int,
    heights: SnapshotStateMap<Int, Int>,
    offset: MutableFloatState,
    dragging: State<(Boolean) -> Unit>,
    scope: CoroutineScope,
    move: State<(Int, Int) -> Unit>,
): suspend PointerInputScope.() -> Unit = {
    reorderGestures(index, haptic, settling, from, count, heights, offset, dragging, scope, move)
}
