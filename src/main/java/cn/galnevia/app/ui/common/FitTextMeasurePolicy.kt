/*
 * Measures one line of text during layout. If the text is wider than a bounded max width, it is
 * refit through fitMeasure with a lower scale limit. The final result is stored in holder.result
 * so other code can read it. The reported size and baselines let the text align in rows.
 */
package cn.galnevia.app.ui.common

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

internal class FitText测量政策(  // 在 Layout 测量阶段按实际约束测量单行文本，超宽时缩小字号。
    private val measurer: TextMeasurer, private val text: AnnotatedString, private val base: TextStyle,
    private val minScale: Float, private val overflow: TextOverflow, private val holder: FitTextHolder,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // The first pass uses the base style, clipped and unwrapped, to check whether the text
        // already fits.
        var r = measurer.measure(text, base, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        val 最大宽 = constraints.maxWidth
        if (constraints.hasBoundedWidth && r.size.width > 最大宽) {
            // The floor shrinks under enlarged system text: minScale 0.7 at fontScale 1.4 gives
            // 0.5.
            val 底 = if (fontScale > 1f) minScale / fontScale else minScale
            r = fitMeasure(measurer, text, base, 最大宽, 底, overflow, r)
        }
        holder.result = r
        // Clamping keeps the reported size within the constraints even if fitMeasure still
        // overshoots.
        val 宽 = r.size.width.coerceIn(constraints.minWidth, 最大宽)
        val 高 = r.size.height.coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(宽, 高, mapOf(FirstBaseline to r.firstBaseline.roundToInt(), LastBaseline to r.lastBaseline.roundToInt())) {}
    }
}
