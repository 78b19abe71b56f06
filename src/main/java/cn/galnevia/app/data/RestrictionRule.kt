package cn.galnevia.app.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 禁停/单行 —— 规则纯逻辑的单一出处.
 *
 * 展示一律用 [DestRestriction.text] 原样, 卡片形态统一经 [destCard] 决定.
 */
object RestrictionRule {

    /**
     * 排量门槛匹配 ——
     *  - 无门槛(null) = 生效;
     *  - 门槛 N = 仅本端排量 ≥ N cc 时生效;
     *  - 本端排量为 null(未知) = 生效, 不按"未知"丢弃.
     */
    fun applies(minCc: Int?, localCc: Int?): Boolean {
        if (minCc == null || localCc == null) return true // 无门槛 / 本端未知 → 生效
        return localCc >= minCc
    }

    /** 边缘已选态回显文案. */
    fun edgeChosenText(walkM: Int): String =
        "已改到范围外,离原终点约 ${roundedWalk(walkM)} 米,可以走过去"

    /** 步行距离取整到十米(负数按 0). */
    fun roundedWalk(m: Int): Int {
        val safe = maxOf(0, m)
        // Rounds half up to the nearest ten, e.g. 1234 gives 1230 and 1235 gives 1240; a negative
        // input gives 0.
        return ((safe / 10.0).roundToInt()) * 10
    }

    /**
     * 一张卡要长成哪种样子(单一决策出处) ——
     *  @param dest 终点限制; 为 null / 文案为空 / 门槛不过 → 不出卡(null)
     *  @param edgeChoice 已选边缘(最高优先级, 只读回显)
     *  @param routeKind 为 true 时只给文字, 不给改终点的选择
     *  @param localCc 本端排量(null → 见 [applies])
     */
    fun destCard(
        dest: DestRestriction?,
        edgeChoice: DestEdgeChoice?,
        routeKind: Boolean,
        localCc: Int?,
    ): DestCardModel? {
        // A chosen edge always wins, even when dest is null, its text is empty or its threshold
        // fails.
        if (edgeChoice != null) return DestCardModel.EdgeChosen(edgeChosenText(edgeChoice.walkM))
        if (dest == null || dest.text.isEmpty() ||
            !applies(dest.minDisplacementCc, localCc)) {
            return null
        }
        val edge = dest.edge
        // The choice card also needs an edge with a non-empty label. A route kind or a missing
        // label falls back to text only.
        return if (!routeKind && edge != null && edge.label.isNotEmpty()) {
            DestCardModel.Choice(dest.text, edge)
        } else {
            DestCardModel.TextOnly(dest.text)
        }
    }

    // ── 沿途限制横幅触发(纯函数, 唯一出处) ──
    // 沿途段的限制接入点进入圈内 → 横幅; 每个 id 只出一次(已显示的 id 由调用方写进 shown 集).

    /** 横幅触发圈半径(米) */
    const val BANNER_RADIUS_M = 1500.0

    /** 横幅驻留时长(毫秒) */
    const val BANNER_DWELL_MS = 8_000L

    /** 横幅条目(从导航段的限制接入点抽取) */
    data class BannerEntry(val id: String, val text: String, val lat: Double, val lon: Double)

    /** 各段限制里 id 与文案非空且门槛命中的条目, 按出现序 */
    fun bannerEntries(legs: List<NavLeg>, localCc: Int?): List<BannerEntry> =
        legs.flatMap { it.restrictions ?: emptyList() }
            .filter { it.id.isNotEmpty() && it.text.isNotEmpty() &&
                applies(it.minDisplacementCc, localCc) }
            .map { BannerEntry(it.id, it.text, it.entry.lat, it.entry.lon) }

    /** 当前坐标该出的横幅 —— 只回第一个未显示过且在圈内的条目. */
    fun dueBanner(
        entries: List<BannerEntry>, lat: Double, lon: Double, shown: Set<String>
    ): BannerEntry? = entries.firstOrNull {
        // Returns the first match in entry order, so earlier entries win when several are in
        // range. The caller must add the returned id to shown, or the same banner comes back on
        // the next fix.
        it.id !in shown && distanceM(lat, lon, it.lat, it.lon) <= BANNER_RADIUS_M
    }

    /** 两点间球面距离(米, haversine) */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthR = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push sqrt(a) just above 1, where asin returns NaN, so it is clamped to 1.
        return earthR * 2 * asin(minOf(1.0, sqrt(a)))
    }

    /**
     * 本端排量 —— 取首辆车的本地档案(VehicleDetailStore);
     * 仅燃油车返回排量, 其余为 null.
     */
    fun localDisplacementCc(): Int? {
        // Only the first vehicle is checked. Any missing link gives null, and applies() treats
        // null as matching every threshold.
        val vehicle = ProfileStore.profile.vehicles.firstOrNull() ?: return null
        val id = vehicle.id ?: return null
        val local = VehicleDetailStore.get(id) ?: return null
        return if (local.power == PowerKind.OIL) local.displacementCc else null
    }

    /** 边缘停车点 → 导航终点(名字为空时用兜底名). */
    fun edgePoint(e: DestRestriction.Edge): AiPlanPt =
        AiPlanPt(e.lat, e.lon, e.name?.takeIf { it.isNotEmpty() } ?: EDGE_FALLBACK_NAME)

    /** 按钮文案. */
    const val CONTINUE_LABEL = "继续到终点"
    const val UNDO_LABEL = "撤销"
    const val EDGE_FALLBACK_NAME = "范围外停车点"
}
