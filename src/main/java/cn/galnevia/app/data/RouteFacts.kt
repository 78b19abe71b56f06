/*
 * Holds the server's route facts and derives display views on every read. The shown properties
 * filter the raw nullable fields, and leadKind, isEmpty and barMix build on those filtered views
 * rather than the raw ones. The companion formats bar shares as percents and chips as text. Notes
 * do not count toward isEmpty.
 */
package cn.galnevia.app.data

import kotlin.math.roundToLong
import kotlinx.serialization.Serializable

/**
 * 线路事实（服务端 facts）。
 *
 * 规则：
 * - 有事实才展示：缺字段/空串 → null。
 * - 客户端对 `lines` 封顶 3、对 `chips` 封顶 4；筛后为空的项直接丢，不补位。
 */
@Serializable(with = RouteFactsSerializer::class)
data class RouteFacts(
    val label: String? = null,
    val mix: List<Mix>? = null,
    val lines: List<Line>? = null,
    val chips: List<Fact>? = null,
    val note: String? = null,
) {
    /** 有效版式名：空串/空白 → null。 */
    val shownLabel: String?
        get() = label?.trim()?.takeIf { it.isNotEmpty() }

    /** 路面混成：只取 `m>0` 的项，保持原顺序。 */
    val shownMix: List<Mix>
        get() = mix.orEmpty().filter { it.m > 0 }

    /** 已知 kind 且文本非空的短句，封顶 3 行。 */
    val shownLines: List<Line>
        get() = lines.orEmpty()
            .filter { RouteFactLineKind.of(it.kind) != null && it.text.isNotEmpty() }
            .take(3)

    /** 文本非空的条件角标，封顶 4。 */
    val shownChips: List<Fact>
        get() = chips.orEmpty().filter { it.text.isNotEmpty() }.take(4)

    /** 备注：去空白后非空才有。 */
    val shownNote: String?
        get() = note?.trim()?.takeIf { it.isNotEmpty() }

    /** 首个路面混成项的类型。 */
    val leadKind: RoadMixKind?
        get() = shownMix.firstOrNull()?.kind

    /** 是否什么都没有（标签空 ∧ mix 空 ∧ lines 空 ∧ chips 空）。 */
    val isEmpty: Boolean
        get() = shownLabel == null && shownMix.isEmpty() && shownLines.isEmpty() && shownChips.isEmpty()

    /**
     * 列表条的栏宽：按 m 的份额定宽，份额 <1% 的项丢弃。总量 0 → 空列表。
     */
    val barMix: List<BarCell>
        get() {
            val shown = shownMix
            // Summing as Long avoids Int overflow; m of 3 and 1 give a total of 4.0 and shares of
            // 0.75 and 0.25.
            val total = shown.sumOf { it.m.toLong() }.toDouble()
            if (total <= 0.0) return emptyList()
            // Cells under 1% are dropped after the shares are computed, so the kept shares can sum
            // below 1; m of 999 and 1 keep only the first, at 0.999.
            return shown
                .map { BarCell(it.kind, it.serverName, it.m / total) }
                .filter { it.share >= 0.01 }
        }

    data class BarCell(val kind: RoadMixKind, val serverName: String?, val share: Double)

    data class Mix(
        val k: String,
        val m: Int,
        val n: String? = null,
    ) {
        val kind: RoadMixKind get() = RoadMixKind.of(k)
        val serverName: String? get() = n?.trim()?.takeIf { it.isNotEmpty() }
    }

    data class Line(
        val kind: String,
        val text: String,
    )

    /** 条件事实：展示为 text(src)。 */
    data class Fact(
        val text: String,
        val src: String? = null,
    )

    /**
     * percent rounds share times 100 and raises anything below 1 to 1, so 0.004 gives 1 and 0.256
     * gives 26.
     */
    companion object {
        /** 条注 / 图例的百分比（≥1 起 + 四舍五入）。 */
        fun percent(share: Double): Int = maxOf(1, (share * 100).roundToLong().toInt())

        /** 角标文本：有来源时为 text(src)，否则仅 text。 */
        fun chipText(c: Fact): String {
            // A blank src trims to empty and yields the text alone; text A with src " B " gives
            // A(B).
            val s = c.src?.trim() ?: ""
            return if (s.isEmpty()) c.text else c.text + "(" + s + ")"
        }
    }
}
