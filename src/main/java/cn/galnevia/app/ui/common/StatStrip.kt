/*
 * Lays out statistic numbers. ValueUnit draws a value with an optional unit that shrinks or wraps
 * to fit, StatNumber stacks it over a label and shows a dash when the value is missing, and
 * StatStrip puts several StatNumbers side by side at equal width with thin dividers. ValueUnit
 * measures in its measure policy and paints from drawBehind, and the two phases share measured
 * text and offsets through one holder.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 统计列两侧留白（分隔线到数字的距离）。 */
val STAT_DIVIDER_GUTTER = 8.dp

/**
 * 数值 + 单位：并排放不下时数值缩小（最小 [minScale]），仍不够则单位换到数值下方。
 */
@Composable
fun ValueUnit(value: String, unit: String?, color: Color, modifier: Modifier = Modifier, strong: Boolean = false, minScale: Float = 0.6f) {
    val measurer = rememberTextMeasurer()
    // The holder carries measured text and positions from measurement to drawing. It is remembered
    // so both phases see the same instance.
    val holder = remember { ValueUnitHolder() }
    val valueStyle = WtType.title.copy(color = color, fontSize = if (strong) 20.sp else 18.sp, fontWeight = FontWeight.Bold)
    val unitStyle = WtType.micro.copy(color = AppColors.sub)
    Layout(
        content = {},
        modifier = modifier.drawBehind {
            // Drawing uses whatever the last measure pass stored. While value or unit is still
            // null, that part is simply not drawn.
            holder.value?.let { drawText(it, topLeft = holder.valueAt) }
            holder.unit?.let { drawText(it, topLeft = holder.unitAt) }
        },
        measurePolicy = remember(measurer, value, unit, valueStyle, minScale) {
            ValueUnitMeasurePolicy(measurer, value, valueStyle, unit, unitStyle, 2f, minScale, holder)
        },
    )
}

/**
 * 一列统计：数值（可带单位）在上、说明在下，居中。[strong] 时数值更大。
 */
@Composable
fun StatNumber(value: String?, label: String, unit: String? = null, modifier: Modifier = Modifier, strong: Boolean = false, color: Color = AppColors.ink) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null value is the placeholder state.
        ValueUnit(value ?: "—", if (value == null) null else unit, if (value == null) AppColors.sub else color, strong = strong)
        Text(label, color = AppColors.sub, style = WtType.micro, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 统计条：各项等分宽度，项间细分隔线。 */
@Composable
fun StatStrip(items: List<StatItem>) {
    // IntrinsicSize.Min sizes the row to its tallest item's minimum height, which gives the
    // dividers' fillMaxHeight a bounded height to fill.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A divider goes before every item except the first, so n items get n - 1 dividers, each
        // inset 4dp top and bottom.
        items.forEachIndexed { i, item ->
            if (i > 0) Box(Modifier.width(0.5.dp).fillMaxHeight().padding(vertical = 4.dp).background(AppColors.line))
            // weight(1f) splits the width equally, and the gutter keeps each number 8dp clear of
            // the dividers on both sides.
            StatNumber(item.value, item.label, item.unit, Modifier.weight(1f).padding(horizontal = STAT_DIVIDER_GUTTER), color = item.color)
        }
    }
}
