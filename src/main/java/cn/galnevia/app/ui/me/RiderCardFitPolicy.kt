/*
 * Measures only the first child at a fixed design width with unbounded height, then shrinks it
 * uniformly to fit the incoming bounds and centres it. The layout always takes the full maximum
 * width and height of the constraints.
 */
package cn.galnevia.app.ui.me

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * [RiderCardFitPolicy] — 自适应缩放: 把该名片按统一设计宽 340dp 排版,
 * 放不下时整体缩小到刚好装进窗口(不会放大),并居中摆放。
 */
internal object RiderCardFitPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val idealWidthPx = 340.dp.roundToPx()
        val idealConstraints = Constraints(
            minWidth = idealWidthPx,
            maxWidth = idealWidthPx,
            minHeight = 0,
            maxHeight = Int.MAX_VALUE,
        )
        // Any other children are never measured or placed, and an empty list makes first() throw.
        val measurable = measurables.first()
        val placeable = measurable.measure(idealConstraints)

        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        val scaleByWidth = maxWidth / placeable.width.toFloat()
        val scaleByHeight = maxHeight / placeable.height.toFloat()
        // For example, at 300×800 px max and a 340×500 px card, the width ratio is 0.882 and the
        // height ratio is 1.6, so the scale is 0.882. A smaller card keeps a scale of 1.
        val scale = kotlin.math.min(1f, kotlin.math.min(scaleByWidth, scaleByHeight))

        val finalWidth = constraints.maxWidth
        val finalHeight = constraints.maxHeight
        return layout(finalWidth, finalHeight) {
            // The offsets use the unscaled size and go negative when the card is larger than the
            // box. Scaling about the centre then pulls it back inside, still centred.
            val x = (finalWidth - placeable.width) / 2
            val y = (finalHeight - placeable.height) / 2
            placeable.placeWithLayer(x = x, y = y) {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin.Center
            }
        }
    }
}
