/*
 * Provides the animation between screens of a stack and a back-gesture hook. WtStackTransition
 * picks the slide direction by comparing the old and new stack index, and WtBackHandler calls
 * onBack only when a predictive back gesture completes.
 */
package cn.galnevia.app.ui.common

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

import java.util.concurrent.CancellationException

/**
 * Slide and fade share this length, so both finish together.
 */
private const val DURATION_MS = 260

/**
 * 多级栈页面切换：target 下标递增=前进滑入，递减=返回滑出。
 * 初始无动画。滑动的同时做 fadeIn / fadeOut 交叉淡变。
 */
@Composable
fun <T> WtStackTransition(
    state: T,
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // Keying on the pair makes a change of index or state animate, and an equal index counts as
    // forward; at 900px width, forward enters from +300 and exits to -150, back enters from -150
    // and exits to +300.
    AnimatedContent(
        targetState = Pair(index, state),
        modifier = modifier,
        transitionSpec = {
            val forward = targetState.first >= initialState.first
            val slideSpec = tween<IntOffset>(DURATION_MS)
            val fadeSpec = tween<Float>(DURATION_MS)
            if (forward) {
                (slideInHorizontally(slideSpec) { it / 3 } + fadeIn(fadeSpec)) togetherWith
                    (slideOutHorizontally(slideSpec) { -it / 6 } + fadeOut(fadeSpec))
            } else {
                (slideInHorizontally(slideSpec) { -it / 6 } + fadeIn(fadeSpec)) togetherWith
                    (slideOutHorizontally(slideSpec) { it / 3 } + fadeOut(fadeSpec))
            }
        },
        label = "wt-stack",
    ) { (_, s) ->
        content(s)
    }
}

/**
 * 预测性返回手势：收集手势事件但不处理进度；
 * 手势完成后调用 onBack，手势被取消时不触发。
 */
@Composable
fun WtBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // Collecting the progress flow suspends until the gesture ends; normal completion means it was
    // committed.
    PredictiveBackHandler(enabled = enabled) { progress ->
        try {
            progress.collect { }
        } catch (e: CancellationException) {
            // A cancelled gesture cancels the collection, so this return skips onBack.
            return@PredictiveBackHandler
        }
        try {
            onBack()
        } catch (_: CancellationException) {
            // 被取消时忽略
        }
    }
}
