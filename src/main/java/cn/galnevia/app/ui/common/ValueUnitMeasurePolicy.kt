/*
 * Measures a value string and an optional unit string with a TextMeasurer, then either sets them
 * side by side on a shared last baseline or stacks the unit centered under the value. The chosen
 * text layouts and their offsets are written into the holder during measure, so anything reading
 * the holder sees the results of the latest pass. No children are placed; the layout only reports
 * a size and first and last baseline alignment lines.
 */
package cn.galnevia.app.ui.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

internal class ValueUnitMeasurePolicy(
    private val measurer: TextMeasurer,
    private val value: String,
    private val valueStyle: TextStyle,
    private val unit: String?,
    private val unitStyle: TextStyle,
    private val gap: Float,
    private val minScale: Float,
    private val holder: ValueUnitHolder,
) : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // An unbounded width becomes Int.MAX_VALUE, so every fit check below passes and nothing is
        // narrowed.
        val maxW = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE

        val vEv = measurer.measure(value, valueStyle, softWrap = false, maxLines = 1)
        var uEv: TextLayoutResult? = unit?.let { measurer.measure(it, unitStyle, softWrap = false, maxLines = 1) }
        // gap is in dp and is turned into whole pixels with the density of this measure scope.
        val gapPx = gap.dp.roundToPx()

        var keptValue: TextLayoutResult
        var contentW: Int
        var contentH: Int
        var pFirst: Int
        var pLast: Int
        var vOff = Offset.Zero
        var uOff = Offset.Zero

        if (uEv == null) {
            keptValue = fitMeasure(measurer, AnnotatedString(value), valueStyle, maxW, minScale, TextOverflow.Ellipsis, vEv)
            contentW = keptValue.size.width
            contentH = keptValue.size.height
            pFirst = keptValue.firstBaseline.roundToInt()
            pLast = pFirst
        } else {
            val uat = uEv
            val combinedW = vEv.size.width + gapPx + uat.size.width
            val fitsSplitAtFullScale = combinedW <= maxW
            // 并排放不下且数值缩到最小比例仍不够时，单位换行居中放在数值下方
            val keepSplit = fitsSplitAtFullScale || (maxW - gapPx - uat.size.width) >= vEv.size.width * minScale

            if (keepSplit) {
                // At least one pixel, so an empty value with no spare room still gets a positive
                // target.
                val targetVW = (maxW - gapPx - uat.size.width).coerceAtLeast(1)
                keptValue = fitMeasure(measurer, AnnotatedString(value), valueStyle, targetVW, minScale, TextOverflow.Ellipsis, vEv)
                // The part with the lower baseline is pushed down, e.g. value baseline 30 and unit
                // 20 give the unit a shift of 10 and the value 0.
                val common = max(keptValue.lastBaseline, uat.lastBaseline)
                val vDy = common - keptValue.lastBaseline
                val uDy = common - uat.lastBaseline
                vOff = Offset(0f, vDy)
                uOff = Offset((keptValue.size.width + gapPx).toFloat(), uDy)
                contentW = keptValue.size.width + gapPx + uat.size.width
                // The height reaches the lower bottom edge of the two shifted boxes.
                contentH = maxOf(keptValue.size.height + vDy, uDy + uat.size.height).roundToInt()
                pFirst = (keptValue.firstBaseline + vDy).roundToInt()
                pLast = (vDy + keptValue.lastBaseline).roundToInt()
                uEv = uat
            } else {
                keptValue = fitMeasure(measurer, AnnotatedString(value), valueStyle, maxW, minScale, TextOverflow.Ellipsis, vEv)
                // Only a unit wider than the whole row goes through fitMeasure, with 0.5 and
                // clipping instead of ellipsis.
                uEv = if (uat.size.width > maxW) {
                    fitMeasure(measurer, AnnotatedString(unit!!), unitStyle, maxW, 0.5f, TextOverflow.Clip, uat)
                } else {
                    uat
                }
                contentW = max(keptValue.size.width, uEv.size.width)
                // Integer halving centers each line in the wider of the two, and an odd leftover
                // pixel goes to the right.
                vOff = Offset(((contentW - keptValue.size.width) / 2).toFloat(), 0f)
                uOff = Offset(((contentW - uEv.size.width) / 2).toFloat(), keptValue.size.height.toFloat())
                contentH = keptValue.size.height + uEv.size.height
                pFirst = keptValue.firstBaseline.roundToInt()
                // The last baseline is the unit's, moved down by the full value height.
                pLast = (keptValue.size.height + uEv.lastBaseline).roundToInt()
            }
        }

        // Content can be cut by maxWidth or padded out by minWidth here.
        val layoutWidth = contentW.coerceIn(constraints.minWidth, constraints.maxWidth)
        val layoutHeight = contentH.coerceIn(constraints.minHeight, constraints.maxHeight)

        // When minWidth forces extra width, both offsets move by half of it, e.g. layout 120 and
        // content 100 shift by 10.
        if (layoutWidth > contentW) {
            val centerShift = ((layoutWidth - contentW) / 2).toFloat()
            vOff = vOff.copy(x = vOff.x + centerShift)
            uOff = uOff.copy(x = uOff.x + centerShift)
        }

        // Side effect of measuring: whatever reads the holder depends on these four values being
        // set in this pass.
        holder.value = keptValue
        holder.unit = uEv
        holder.valueAt = vOff
        holder.unitAt = uOff

        // The placement block is empty because the measurables are never placed.
        return layout(width = layoutWidth, height = layoutHeight, alignmentLines = mapOf(FirstBaseline to pFirst, LastBaseline to pLast)) {
        }
    }
}
