/*
 * Shows a route segment's distance and duration under the sub colour inside a BoxWithConstraints.
 * It measures the combined one-line string against the available width and picks between a single
 * unwrapped line and a two-line column.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.material3.Text
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.theme.AppColors

private class SegMetaContent(
    private val measurer: TextMeasurer,
    private val one: String,
    private val style: TextStyle,
    private val km: String,
    private val dur: String,
) : (@Composable (BoxWithConstraintsScope) -> Unit) {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // When the single-line text would overflow, show distance and duration on separate lines.
        val narrow =
            scope.constraints.hasBoundedWidth &&
                measurer.measure(one, style, softWrap = false, maxLines = 1).size.width > scope.constraints.maxWidth
        // Narrow only when the width is bounded, so unbounded layouts always take the single-line
        // branch; for example, a combined string measuring 240px against a maxWidth of 200 goes to
        // the column, while 180px stays on one line.
        if (narrow) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each part gets its own FitText line so it can fit the narrow width
                // independently.
                FitText(km, style, AppColors.sub)
                FitText(dur, style, AppColors.sub)
            }
        } else {
            // This branch is reached only when the measured width fits or the width is unbounded,
            // so no wrapping or clipping is requested.
            Text(one, style = style, color = AppColors.sub, maxLines = 1, softWrap = false)
        }
    }
}
