package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 成对按钮的默认文字样式。 */
val PAIR_BUTTON_TEXT = WtType.action

/**
 * 两个按钮并排（按 [PairButton.weight] 分宽、间距 [spacing]）；任一按钮的文字加内边距在
 * 分到的宽度里放不下时改为上下堆叠，[PairButton.onTopWhenStacked] 的那个在上。
 * 两个按钮也可由 [primary]/[secondary] 给出，间距也可由 [gap] 给出。
 */
@Composable
fun ButtonPair(
    a: PairButton? = null,
    b: PairButton? = null,
    spacing: Dp = 10.dp,
    primary: PairButton? = null,
    secondary: PairButton? = null,
    gap: Dp? = null,
) {
    val first = a ?: primary ?: return
    val second = b ?: secondary ?: return
    val space = gap ?: spacing
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val total = with(density) { (maxWidth - space).toPx() }
        val weights = first.weight + second.weight
        val fits = listOf(first, second).all { p ->
            val need = measurer.measure(p.label, p.textStyle, softWrap = false, maxLines = 1).size.width +
                with(density) { (p.hPadding * 2).toPx() }
            need <= total * p.weight / weights
        }
        if (fits) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(space)) {
                first.content(Modifier.weight(first.weight))
                second.content(Modifier.weight(second.weight))
            }
        } else {
            // Stacked: the button marked onTopWhenStacked goes first; otherwise keep the given order.
            val order = if (second.onTopWhenStacked && !first.onTopWhenStacked) listOf(second, first) else listOf(first, second)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(space)) {
                order.forEach { it.content(Modifier.fillMaxWidth()) }
            }
        }
    }
}
