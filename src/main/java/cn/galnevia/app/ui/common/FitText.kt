package cn.galnevia.app.ui.common

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified

/**
 * 把单行文本按比例缩小到 [maxWidth] 以内，最小缩到 [minScale]；仍放不下时按 [overflow] 截断。
 * [first] 是原字号的测量结果，已放得下时原样返回。
 */
internal fun fitMeasure(
    measurer: TextMeasurer,
    text: AnnotatedString,
    base: TextStyle,
    maxWidth: Int,
    minScale: Float,
    overflow: TextOverflow,
    first: TextLayoutResult,
): TextLayoutResult {
    if (first.size.width <= maxWidth) return first
    fun scaled(u: TextUnit, s: Float) = if (u.isSpecified) u * s else u
    fun at(s: Float) = base.copy(fontSize = scaled(base.fontSize, s), letterSpacing = scaled(base.letterSpacing, s), lineHeight = scaled(base.lineHeight, s))
    // Start from the proportional guess, then step down 5% at a time until it fits or hits the floor.
    var s = (maxWidth.toFloat() / first.size.width).coerceIn(minScale, 1f)
    while (true) {
        val r = measurer.measure(text, at(s), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        if (r.size.width <= maxWidth) return r
        if (s <= minScale) break
        s = (s * 0.95f).coerceAtLeast(minScale)
    }
    return measurer.measure(
        text, at(minScale), overflow = overflow, softWrap = false, maxLines = 1,
        constraints = Constraints(maxWidth = maxWidth.coerceAtLeast(0)),
    )
}

/**
 * 单行自适应文本：放不下时缩小字号（最小 [minScale]），再不行按 [overflow] 截断。
 */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    minScale: Float = 0.7f,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    FitText(AnnotatedString(text), style, color, modifier, minScale, overflow)
}

/** 带样式片段的 [FitText]。 */
@Composable
fun FitText(
    text: AnnotatedString,
    style: TextStyle,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    minScale: Float = 0.7f,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    val measurer = rememberTextMeasurer()
    val holder = remember { FitTextHolder() }
    val c = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    val s = style.copy(color = c)
    Layout(
        content = {},
        modifier = modifier.drawBehind { holder.result?.let { drawText(it) } },
        measurePolicy = remember(measurer, text, s, minScale, overflow) {
            FitText测量政策(measurer, text, s, minScale, overflow, holder)
        },
    )
}

private inline fun Color.takeOrElse(block: () -> Color): Color = if (this != Color.Unspecified) this else block()

/** 按钮文字：按钮字样，窄按钮里自动缩小而不折行。 */
@Composable
fun ButtonLabelFit(label: String) = FitText(label, PAIR_BUTTON_TEXT)
