/*
 * Renders one route segment as a row whose dot color, label and label color come from the
 * segment's structured facts when present, and from its road class otherwise. A remembered
 * expanded flag, reset for each segment seq, decides whether the label, road-mix bar and facts
 * lines appear. Segments without facts show their label permanently and get no tap toggle or
 * arrow. At a font scale of 1.5 or more, the row top-aligns, the title may wrap to three lines,
 * and the metrics move under the title.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.data.orNullIfEmpty
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.theme.color
import kotlin.ranges.coerceAtLeast

// Draws one route segment: its title line, an expandable details toggle, the
// road-mix bar and the facts lines.
@Composable
internal fun SegmentRow(segment: RouteSegment, title: String?, expandable: Boolean = false) {
    // 字号自适应：大字号（辅助功能字号）下整行改为顶对齐，避免两层文字/指标被挤窄
    val big = LocalDensity.current.fontScale >= 1.5f
    // 事实数据（结构化 facts）：有则用 facts 的判定名与主类型颜色取代纯道路类型；无 facts 时回退沿用 segment.roadClass。
    val facts = segment.facts.orNullIfEmpty()
    // The three values fall back separately: the colors also revert to roadClass.color() when
    // facts exists but its leadKind is null.
    val labelText = facts?.shownLabel ?: segment.roadClass.label
    val labelColor = facts?.leadKind?.textColor ?: segment.roadClass.color()
    val pinColor = facts?.leadKind?.dotColor ?: segment.roadClass.color()
    // 说明折叠：有 facts 默认收起，点击整行展开说明（再点收起）；无 facts 常显说明、不出箭头。
    val hasFacts = facts != null
    // Keyed on segment.seq so that a row showing a different segment starts collapsed again
    // instead of inheriting the previous expanded state.
    var expanded by remember(segment.seq) { mutableStateOf(false) }
    // With no facts this is true whatever expanded holds; with facts it is true only after an odd
    // number of taps.
    val showExplain = !hasFacts || expanded
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // 大字号下圆点下移，与标题首行居中对齐
        val pinTop = if (big) {
            // Centers the 9dp dot on a 20sp first line. If 20.sp converts to 30dp, the offset is
            // (30 - 9) / 2 = 10.5dp; coerceAtLeast stops it going negative.
            with(LocalDensity.current) { ((20.sp.toDp() - 9.dp) / 2).coerceAtLeast(0.dp) }
        } else 0.dp
        Row(
            verticalAlignment = if (big) Alignment.Top else Alignment.CenterVertically,
            modifier = if (hasFacts) Modifier.clickable(
                onClickLabel = if (showExplain) "收起说明" else "展开说明"
            ) { expanded = !expanded } else Modifier,
        ) {
            Box(
                modifier = Modifier
                    .padding(top = pinTop)
                    .size(9.dp).clip(CircleShape).background(pinColor)
            )
            Spacer(Modifier.size(10.dp))
            // Weight makes the text column take whatever width the dot, metrics and arrow leave,
            // so a long title ellipsizes instead of pushing them off the row.
            Column(Modifier.weight(1f)) {
                if (title != null) {
                    Text(
                        text = title, color = AppColors.ink, fontSize = 14.sp,
                        lineHeight = if (big) 20.sp else TextUnit.Unspecified,
                        maxLines = if (big) 3 else 1, overflow = TextOverflow.Ellipsis,
                    )
                    // 说明行：展开时显示标签；无 facts 常显
                    if (showExplain) {
                        Text(
                            text = labelText, color = labelColor, fontSize = 11.sp,
                            lineHeight = if (big) 15.sp else TextUnit.Unspecified,
                        )
                    }
                } else {
                    // Without a title, the segment number and label share one heading line, so the
                    // label stays visible even while collapsed.
                    Text(
                        text = "第${segment.seq}段 · $labelText", color = labelColor, fontSize = 14.sp,
                        lineHeight = if (big) 20.sp else TextUnit.Unspecified,
                    )
                }
                if (big) {
                    // 大字号下路面指标另起一行显示
                    SegMeta(segment, true)
                }
            }
            if (!big) {
                Spacer(Modifier.size(8.dp))
                // At normal size the metrics sit at the row's right edge, after an 8dp gap.
                SegMeta(segment)
            }
            if (hasFacts) {
                Spacer(Modifier.size(6.dp))
                // There is no content description because the row's click label already announces
                // the action.
                Icon(
                    if (showExplain) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.sub,
                )
            }
        }
        // 展开且有路面构成时显示结构化横排 bar
        if (showExplain && facts != null && facts.barMix.isNotEmpty()) {
            // This needs non-null facts, so here showExplain amounts to expanded being true.
            RoadMixBar(facts, 4.dp)
        }
        // 仅 expandable 段在展开时显示 facts 的说明行与标签
        if (showExplain && expandable && facts != null &&
            (facts.shownLines.isNotEmpty() || facts.shownChips.isNotEmpty())) {
            // Segments that are not expandable never show these lines, even when expanded.
            SegmentFactsLines(facts)
        }
    }
}
