/*
 * Fits text to its width by shrinking it and then letting it wrap, and draws the card that
 * confirms arrival at a rally point. The text helper first measures the text on a single line
 * against the incoming pixel width. If the text is only slightly too wide, it is scaled down on
 * one line; otherwise a loop looks for the largest size that fits in two lines. scaledStyle is
 * shared by both paths and only ever reduces the font size.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import cn.galnevia.app.ui.theme.AppColors

// ==========================================================================
// 单行自适应字号:能塞下就原字号;太长但缩到 minScale 以内能塞下,就按比例缩小、保持单行。
//
// 注:已用 BoxWithConstraints 取约束,可直接读 maxWidth。
// 阈值 0.7:字号至多缩到 70%。连缩到下限也塞不下时,
// 退回「两行」文本测量挑最大可用字号、允许自然换行;仍有 overflow 才再缩,直到下限。
// ==========================================================================
@Composable
internal fun ShrinkThenWrapText(text: String, style: TextStyle, color: Color, minScale: Float = 0.7f) {
    val measurer = rememberTextMeasurer()
    // 用 BoxWithConstraints 取约束。
    BoxWithConstraints {
        // This is the constraint width in pixels, the same unit as measured.size.width, so the two
        // can be compared directly.
        val maxWidth = constraints.maxWidth
        val measured = measurer.measure(text = text, style = style, softWrap = false, maxLines = 1)
        if (constraints.hasBoundedWidth && measured.size.width > maxWidth) {
            // The 0.98 factor leaves a small margin. For example, text measured at 200 in a width
            // of 160 gives 160/200*0.98 = 0.784.
            val scale = maxWidth.toFloat() / measured.size.width.toFloat() * 0.98f
            // Continuing the example, 0.7*200 = 140 <= 160, so the text stays on one line at
            // 0.784. Text measured at 300 gives 210 > 160 and falls through to wrapping.
            if (minScale * measured.size.width <= maxWidth) {
                // 轻微超宽:缩小到刚好塞下,字号落在 minScale..1,仍是单行。
                Text(
                    text, color = color, softWrap = false, maxLines = 1,
                    style = scaledStyle(style, scale.coerceAtLeast(minScale))
                )
            } else {
                // 缩到下限也塞不下:退回「两行」——按两行文本测量挑最大可用字号、允许自然换行;
                // 若两行仍有 overflow 就继续缩小,直到 minScale。
                var s = 1f
                // The loop stops at the first size whose two-line layout has no visual overflow,
                // or at minScale.
                while (s > minScale) {
                    val multi = measurer.measure(
                        text = text, style = scaledStyle(style, s), overflow = TextOverflow.Clip, softWrap = true,
                        maxLines = 2, constraints = Constraints(maxWidth = maxWidth),
                    )
                    if (!multi.hasVisualOverflow) break
                    // Each step lowers the scale by 0.1, clamped so it never goes below minScale.
                    s = (s - 0.1f).coerceAtLeast(minScale)
                }
                Text(text, color = color, style = scaledStyle(style, s))
            }
        } else {
            // This path covers unbounded widths and text that already fits.
            Text(text, color = color, softWrap = false, maxLines = 1, style = style)
        }
    }
}

/**
 * Scales of 1 or more return the style unchanged, so the text is never enlarged.
 */
private fun scaledStyle(style: TextStyle, scale: Float): TextStyle =
    if (scale >= 1f) style else style.copy(fontSize = style.fontSize * scale)

// ==========================================================================
// 集合点到达确认卡
// decisionFirst 为真时说明文字放在按钮之后,否则放在标题之后。
// ==========================================================================
@Composable
fun RallyArriveCard(
    placeName: String?,
    deadlineMillis: Long,
    busy: Boolean,
    decisionFirst: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val seconds = rememberSecondsLeftElapsed(deadlineMillis)
    // A null or blank name falls back to the sentence without a place.
    val place = placeName?.takeIf { it.isNotBlank() }
    val what = if (place != null) "确认之后,队友会知道你到了「${place}」。" else "确认之后,队友会知道你到了。"
    DecisionCardShell(AppColors.brand, modifier) {
        DecisionTitle("你到集合点了")
        if (!decisionFirst) DecisionNote(what)
        DecisionCountdown(kind = DecisionKind.ARRIVE, secondsLeft = seconds)
        // The buttons are disabled while busy.
        DecisionButtons(
            primary = "我到了", secondary = "还没到", secondaryA11y = "还没到集合点",
            enabled = !busy, onPrimary = onConfirm, onSecondary = onDismiss
        )
        if (decisionFirst) DecisionNote(what)
    }
}
