/*
 * Renders a route's road-mix facts in Compose. RouteFactsCard reads the shown label, the barMix
 * cells, the typed lines, the chips and the note from RouteFacts, and stacks them in one column.
 * The proportional bar is drawn by RoadMixBar, which gets its segment widths from the pure
 * roadMixWidths. Extension properties map RoadMixKind and RouteFactLineKind to the display text
 * and colors shared by the card, its legend and SegmentFactsLines. For accessibility, the card is
 * collapsed into one description built by accessibilityText, and the bar clears its own semantics
 * so it is never read on its own.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RoadMixKind
import cn.galnevia.app.data.RouteFactLineKind
import cn.galnevia.app.data.RouteFacts
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/** RouteFactsCard —— 路线特色卡（路线组成条 + 特色/注意/车型/适合 + 标签）。 */

/** 组成段之间的留白。 */
private val MIX_GAP = 2.dp

/** 窄段最小可见宽。 */
private val MIX_MIN_CELL = 3.dp

// ==================== 展示文案 ====================

val RoadMixKind.displayName: String
    get() = when (this) {
        RoadMixKind.Expressway -> "高速"
        RoadMixKind.National -> "国道"
        RoadMixKind.Provincial -> "省道"
        RoadMixKind.County -> "县道"
        RoadMixKind.Rural -> "乡镇村道"
        RoadMixKind.Urban -> "城市地面道路"
        RoadMixKind.Ferry -> "轮渡"
        RoadMixKind.Other -> "其他道路"
    }

/**
 * A non-null serverName wins, even if it is empty; the local kind name is used only when
 * serverName is null.
 */
val RouteFacts.BarCell.label: String get() = serverName ?: kind.displayName

/** 色块底色。 */
val RoadMixKind.swatch: Color
    get() = when (this) {
        RoadMixKind.Expressway -> AppColors.roadExpress
        RoadMixKind.National -> AppColors.roadNational
        RoadMixKind.Provincial -> AppColors.roadProvincial
        RoadMixKind.County -> AppColors.brandLight
        RoadMixKind.Rural -> AppColors.brandLight
        // Urban and Other share the same translucent sub color, so they look alike in the bar;
        // their legend dots use the opaque sub color instead (see dotColor).
        RoadMixKind.Urban -> AppColors.sub.copy(alpha = 0.35f)
        RoadMixKind.Ferry -> AppColors.warn
        RoadMixKind.Other -> AppColors.sub.copy(alpha = 0.35f)
    }

/** 按道路类型染色的文字色：浅色段（县道/乡镇村道）用墨色，城市/其他用副色，其余与色块同色。 */
val RoadMixKind.textColor: Color
    get() = when (this) {
        RoadMixKind.Expressway -> swatch
        RoadMixKind.National -> swatch
        RoadMixKind.Provincial -> swatch
        RoadMixKind.County -> AppColors.ink
        RoadMixKind.Rural -> AppColors.ink
        RoadMixKind.Urban -> AppColors.sub
        RoadMixKind.Ferry -> swatch
        RoadMixKind.Other -> AppColors.sub
    }

/** 图例圆点色（城市/其他用副色）。 */
val RoadMixKind.dotColor: Color
    get() = when (this) {
        RoadMixKind.Expressway -> swatch
        RoadMixKind.National -> swatch
        RoadMixKind.Provincial -> swatch
        RoadMixKind.County -> swatch
        RoadMixKind.Rural -> swatch
        RoadMixKind.Urban -> AppColors.sub
        RoadMixKind.Ferry -> swatch
        RoadMixKind.Other -> AppColors.sub
    }

val RouteFactLineKind.tag: String
    get() = when (this) {
        RouteFactLineKind.Feature -> "特色"
        RouteFactLineKind.Caution -> "注意"
        RouteFactLineKind.Vehicle -> "车型"
        RouteFactLineKind.Suitable -> "适合"
    }

val RouteFactLineKind.color: Color
    get() = when (this) {
        RouteFactLineKind.Feature -> AppColors.brand
        RouteFactLineKind.Caution -> AppColors.warnDeep
        RouteFactLineKind.Vehicle -> AppColors.sub
        RouteFactLineKind.Suitable -> AppColors.brand
    }

/** 整卡朗读文案：标题、标签、道路组成（前 4 段）、分行特色、标签胶囊与备注，以「。」连接。 */
fun RouteFacts.accessibilityText(title: String?): String {
    val parts = mutableListOf<String>()
    if (title != null) parts += title
    shownLabel?.let { parts += it }
    // Only the first four cells are spoken, matching the legend, while the bar draws every cell.
    // Each cell reads as label, space, the percent from RouteFacts.percent, then a percent sign.
    val blindParts = barMix.take(4).map { "${it.label} ${RouteFacts.percent(it.share)}%" }
    if (blindParts.isNotEmpty()) parts += "道路组成:" + blindParts.joinToString(",")
    // Lines whose kind RouteFactLineKind.of maps to null are left out here, just as the card and
    // SegmentFactsLines skip them.
    shownLines.forEach { ln -> RouteFactLineKind.of(ln.kind)?.let { parts += "${it.tag}:${ln.text}" } }
    shownChips.forEach { parts += RouteFacts.chipText(it) }
    shownNote?.let { parts += it }
    // If every part is absent and the title is null, the description is an empty string.
    return parts.joinToString("。")
}

/**
 * 路线组成色条各段宽度——小段保底可见（≥ [minCell]）。
 *
 * 按比例分宽时不足 minCell 的段钉成 minCell，剩余空间在其余段间按比例重分，
 * 反复直到没有新段需要保底。纯函数，无 UI 依赖，可单测。
 */
fun roadMixWidths(shares: List<Double>, total: Float, gap: Float, minCell: Float): List<Float> {
    if (shares.isEmpty()) return emptyList()
    // There are n segments and n-1 gaps. For example, 3 shares with total 100 and gap 2 give avail
    // 96. The value is clamped at 0 so that a width narrower than the gaps cannot go negative.
    val avail = maxOf(0f, total - gap * (shares.size - 1))
    val pinned = mutableSetOf<Int>()

    while (true) {
        val free = shares.indices.filter { it !in pinned }
        val freeSum = free.sumOf { shares[it] }
        val rest = avail - minCell * pinned.size
        // A free segment is pinned when its proportional slice of the remaining room falls below
        // minCell. Each pin shrinks rest, which can push further segments under the minimum, so
        // the loop repeats. The loop ends because each pass pins at least one new index, and once
        // every index is pinned the free list is empty. Example: shares [0.9, 0.08, 0.02] with
        // avail 96 and minCell 3. On the first pass 0.02*96=1.92 is below 3, so index 2 is pinned.
        // On the next pass 0.08/0.98*93≈7.59 stays free, so the loop stops.
        val newlyPinned = free.filter { i -> freeSum > 0 && (shares[i] / freeSum).toFloat() * rest < minCell }
        if (newlyPinned.isEmpty()) break
        pinned += newlyPinned
    }

    val free = shares.indices.filter { it !in pinned }
    val freeSum = free.sumOf { shares[it] }
    // Clamping keeps free widths non-negative. Pinned cells still get minCell, even when the pins
    // alone exceed avail.
    val rest = maxOf(0f, avail - minCell * pinned.size)
    return shares.indices.map { i ->
        when {
            i in pinned -> minCell
            // Continuing the example: 0.9/0.98*93≈85.41 and 0.08/0.98*93≈7.59, plus 3 pinned, sum
            // to 96. If all free shares are zero, freeSum is 0 and those cells get width 0.
            freeSum > 0 -> (shares[i] / freeSum).toFloat() * rest
            else -> 0f
        }
    }
}

/** 路线组成色条（按 km 占比；段间留白 [MIX_GAP]，窄段保底可见 [MIX_MIN_CELL]）。 */
@Composable
fun RoadMixBar(facts: RouteFacts, height: Dp = 8.dp, modifier: Modifier = Modifier) {
    val cells = facts.barMix
    // The empty clearAndSetSemantics block removes the bar from the accessibility tree; the card's
    // own description already reads the road mix.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .clearAndSetSemantics { },
    ) {
        // Widths are computed inside the draw scope so they follow the Canvas's measured width.
        // The gap and the minimum are converted from dp to pixels first, so the math runs in one
        // unit.
        val widths = roadMixWidths(cells.map { it.share }, size.width, MIX_GAP.toPx(), MIX_MIN_CELL.toPx())
        var x = 0f
        cells.forEachIndexed { i, cell ->
            drawRect(color = cell.kind.swatch, topLeft = Offset(x, 0f), size = Size(widths[i], size.height))
            // The cursor steps by the segment width plus one gap. The gap added after the last
            // cell goes unused, and the clip rounds both ends of the bar.
            x += widths[i] + MIX_GAP.toPx()
        }
    }
}

/**
 * 路线特色卡：标题、标签、路线组成条与图例、特色/注意/车型/适合、标签胶囊与备注。
 *
 * 整卡合并为一条朗读文案，以 [title] 开头。
 */
@Composable
fun RouteFactsCard(
    facts: RouteFacts,
    title: String = "路线特色",
    modifier: Modifier = Modifier,
) {
    val lines = facts.shownLines
    val chips = facts.shownChips
    // 图例圆点随系统字体缩放放大
    val legendDot = 6.dp * LocalDensity.current.fontScale

    // Setting the description through clearAndSetSemantics replaces every child's semantics, so
    // the inner Texts are not announced one by one.
    WtCard(
        modifier = modifier.clearAndSetSemantics { contentDescription = facts.accessibilityText(title) },
        radius = 12,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = AppColors.ink, style = WtType.headline)

            // 标签文字按领先道路类型染色，无类型时用墨色
            facts.shownLabel?.let { label ->
                Text(
                    label,
                    color = facts.leadKind?.textColor ?: AppColors.ink,
                    style = WtType.body.copy(fontWeight = FontWeight.SemiBold),
                )
            }

            val mix = facts.barMix
            // An empty barMix hides both the bar and its legend.
            if (mix.isNotEmpty()) {
                // 组成条（按 km 占比）+ 图例
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    RoadMixBar(facts)

                    // 图例：最多 4 段，放不下时换行
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The legend lists at most the first four cells, so any further bar
                        // segments have no legend entry.
                        mix.take(4).forEach { cell ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(legendDot)
                                        .background(cell.kind.dotColor, CircleShape),
                                )
                                Spacer(Modifier.size(4.dp))
                                Text(
                                    "${cell.label} ${RouteFacts.percent(cell.share)}%",
                                    color = AppColors.sub,
                                    style = WtType.micro,
                                )
                            }
                        }
                    }
                }
            }

            // 特色 / 注意 / 车型 / 适合：标签与正文按基线对齐
            if (lines.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    lines.forEach { ln ->
                        val kind = RouteFactLineKind.of(ln.kind) ?: return@forEach
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                kind.tag,
                                color = kind.color,
                                style = WtType.caption.copy(fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.alignByBaseline(),
                            )
                            Spacer(Modifier.size(8.dp))
                            Text(
                                ln.text,
                                color = AppColors.ink,
                                style = WtType.body,
                                modifier = Modifier
                                    .weight(1f)
                                    .alignByBaseline(),
                            )
                        }
                    }
                }
            }

            // 标签胶囊（FlowRow 换行）
            if (chips.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    chips.forEach { fact -> FactChip(fact) }
                }
            }

            // The note is drawn last, in the sub color at a fixed 11sp.
            facts.shownNote?.let { text ->
                Text(text, color = AppColors.sub, fontSize = 11.sp)
            }
        }
    }
}

/** 标签胶囊：事实正文，来源非空时以小号副色附在其后。 */
@Composable
private fun FactChip(fact: RouteFacts.Fact) {
    // The source is trimmed, so a null, empty or whitespace-only source adds no suffix.
    val src = fact.src?.trim().orEmpty()
    val annot = buildAnnotatedString {
        withStyle(SpanStyle(color = AppColors.ink)) { append(fact.text) }
        if (src.isNotEmpty()) {
            // The source is drawn at the micro font size, after a leading space, inside the same
            // Text as the body.
            withStyle(SpanStyle(color = AppColors.sub, fontSize = WtType.micro.fontSize)) { append(" $src") }
        }
    }
    Text(
        text = annot,
        style = WtType.caption,
        modifier = Modifier
            .background(AppColors.sub.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/**
 * 分段特色行：特色/注意等逐行带标签，标签胶囊以「 · 」拼成一行。
 * 共用 [RouteFacts.shownLines]/[RouteFacts.shownChips]/[RouteFacts.chipText]。
 */
@Composable
fun SegmentFactsLines(facts: RouteFacts) {
    val lines = facts.shownLines
    val chips = facts.shownChips
    // This compact variant uses tighter spacing, the sub text style and no bar or legend.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        lines.forEach { ln ->
            val kind = RouteFactLineKind.of(ln.kind) ?: return@forEach
            Row(verticalAlignment = Alignment.Top) {
                Text(kind.tag, color = kind.color, style = WtType.sub.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.alignByBaseline())
                Spacer(Modifier.size(6.dp))
                Text(ln.text, color = AppColors.ink, style = WtType.sub,
                    modifier = Modifier
                        .weight(1f)
                        .alignByBaseline())
            }
        }
        if (chips.isNotEmpty()) {
            // Chips are joined into one micro-sized line through RouteFacts.chipText instead of
            // being drawn as FactChip capsules.
            Text(chips.joinToString(" · ") { RouteFacts.chipText(it) },
                color = AppColors.sub, style = WtType.micro)
        }
    }
}
