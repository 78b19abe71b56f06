/*
 * Runs an action only after the button has been held for a set time, drawing a left-to-right fill
 * as the hold goes on. The pointer handler only switches the shared `pressed` flag on and off. An
 * effect keyed on that flag times the hold frame by frame, fires haptic beats, updates `progress`
 * and finally calls the action. `progress` then sets the width of the fill layer drawn under the
 * content.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.theme.AppColors

/**
 * 防误触确认按钮：长按 [durationMs] 毫秒才执行 [action]，期间从左到右填充进度；
 * [beats] 是触发震动的进度点（占总时长比例，0f = 按下即震），默认只在按下瞬间震一下；
 * 松手或手指滑出触摸阈值即中断，不执行也不再震动。
 * 无障碍：[label] 与 [description] 合并为 contentDescription，标记 Role.Button，无障碍点击直接执行 [action]。
 */
@Composable
fun RallyHoldButton(
    durationMs: Long,
    beats: List<Float> = listOf(0f),
    color: Color = AppColors.Danger,
    backgroundAlpha: Float = 0.10f,
    borderAlpha: Float = 0.40f,
    cornerRadius: Dp = 18.dp,
    label: String? = null,
    description: String? = null,
    modifier: Modifier = Modifier,
    action: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Read through state so the running effect calls the latest lambda without restarting when the
    // caller recomposes.
    val currentAction = rememberUpdatedState(action)
    var pressed by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }

    // Each change of `pressed` cancels the running loop and starts a new one, so releasing stops
    // timing at once and this branch sets the fill back to empty.
    LaunchedEffect(pressed) {
        if (!pressed) {
            progress = 0f
            return@LaunchedEffect
        }
        // Only a zero in the first position gives the press-down tap; the loop below skips zero
        // beats.
        if (beats.firstOrNull() == 0f) Haptics.tap() // 按下瞬间震一下
        // One flag per beat, so each beat vibrates at most once per press.
        var pulsed = BooleanArray(beats.size)
        // Timing starts at the first frame after the press, not at the touch event itself.
        val t0 = withFrameNanos { it }
        while (true) {
            val t = withFrameNanos { it }
            // Elapsed nanoseconds become milliseconds, then a fraction of the hold time; for
            // example, 750 ms into a 1500 ms hold gives 0.5.
            val p = (((t - t0) / 1_000_000.0) / durationMs).toFloat().coerceIn(0f, 1f)
            progress = p
            beats.forEachIndexed { i, b -> if (b > 0f && p >= b && !pulsed[i]) { pulsed[i] = true; Haptics.tap() } }
            // `pressed` stays true after completion, so the key does not change and the action
            // runs only once per hold until the finger is lifted.
            if (p >= 1f) {
                progress = 0f
                currentAction.value()
                return@LaunchedEffect
            }
        }
    }

    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .clip(shape)
            .background(color.copy(alpha = backgroundAlpha))
            .border(2.dp, color.copy(alpha = borderAlpha), shape)
            .pointerInput(Unit) {
                val slop = viewConfiguration.touchSlop // 超出触摸阈值的位移视为取消
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Each pointer is measured from where it first went down; fingers added later
                    // are recorded at their first pressed event.
                    val start = HashMap<PointerId, Offset>().apply { put(down.id, down.position) }
                    pressed = true
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.forEach { if (it.pressed && start[it.id] == null) start[it.id] = it.position }
                            // The hold ends once every finger has been lifted.
                            if (event.changes.none { it.pressed }) break
                            if (event.changes.any { c -> start[c.id]?.let { (c.position - it).getDistance() > slop } == true }) break
                            // 事件被其他手势消费即作废本次按压
                            if (event.changes.any { it.isConsumed }) break
                            // Reads the Final pass of the same event, so consumption by handlers
                            // that run after this one, such as a scrolling parent, also cancels
                            // the hold.
                            val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                            if (finalEvent.changes.any { it.isConsumed }) break
                        }
                    } finally {
                        pressed = false // 任何出口都要复位按压状态
                    }
                }
            }
            .semantics(mergeDescendants = true) {
                this.role = Role.Button
                if (label != null || description != null) {
                    // Label and description are joined with a full-width full stop, and a missing
                    // part is dropped.
                    this.contentDescription = listOfNotNull(label, description).joinToString("。")
                }
                // Accessibility clicks skip the hold and run the action immediately.
                onClick { currentAction.value(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The fill is shown only while timing. Its alpha is 1.6 times the background alpha, so
        // 0.10 becomes 0.16.
        if (progress > 0f) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .fillMaxWidth(progress)
                    .background(color.copy(alpha = backgroundAlpha * 1.6f)),
            )
        }
        // Drawn last so the content sits on top of the fill.
        content()
    }
}
