/*
 * Builds a discover card's text and chips as pure functions. metrics joins distance, duration and
 * the county from the region name. replicate and away return null to omit a badge. tags picks the
 * difficulty chip plus at most one other chip by fixed precedence.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RouteSurface

/**
 * 发现卡片的展示逻辑 —— 纯函数、零 Compose 依赖，可单测。
 */
object DiscoverCardCopy {
    /** 不拿来当 chip 的标签 */
    val hiddenTags = setOf("系统精选", "ADV")

    /** 取 `regionName` 的最后一段作为县市名（"中国 · 四川省 · 稻城县" → "稻城县"） */
    fun county(regionName: String): String = regionName.split("·").map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty()

    /** 元信息 —— 永远给「公里 · 时长」，县市名不为空才拼在后面，空县时不留空 dot */
    fun metrics(distanceM: Int, durationS: Int, regionName: String): String {
        val parts = mutableListOf(Fmt.km(distanceM), Fmt.duration(durationS))
        // Trailing empty segments are skipped, so "四川省 · " yields "四川省". A blank region adds
        // nothing, so no dangling separator appears.
        county(regionName).takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        return parts.joinToString(" · ")
    }

    /** 复刻人数徽章文案 —— n > 0 才出，否则省略 */
    fun replicate(n: Int): String? = if (n > 0) "$n 人复刻" else null

    /** 距离标签 —— Fmt.showAway 判过门槛才出，文案按距离分精度 */
    fun away(km: Double?): String? {
        // A null distance, or one Fmt.showAway rejects, yields null and no label.
        if (km == null || !Fmt.showAway(km)) return null
        // Example: 0.4 gives the nearby text, and 12.6 rounds to "距你 13km".
        return if (km < 1) "就在附近" else "距你 ${Math.round(km)}km"
    }

    /**
     * 该卡显示的标签 chip 列表：
     * - 难度（除非 unknown）
     * - 非系统作者 →「骑友上传」在前，后接难度
     * - 否则难度后接一个：弯多 → 铺装徽章 → 首个非空且不在 [hiddenTags] 的标签 →「等你首骑」（仅 awaitingFirstRide）
     */
    fun tags(
        difficultyLabel: String, authorIsSystem: Boolean, curvy: Boolean?, surface: String?, tags: List<String>,
        awaitingFirstRide: Boolean,
    ): List<DiscoverCardTag> {
        // The unknown label means no difficulty. The chip is then null, and every branch's
        // listOfNotNull drops it.
        val hasDifficulty = difficultyLabel != Difficulty.unknown.label
        val diff = DiscoverCardTag(difficultyLabel, DiscoverCardTag.Style.Brand).takeIf { hasDifficulty }
        // 非系统作者：「骑友上传」压过其余分支；系统精选（authorIsSystem=true）才会落到下方分支
        if (!authorIsSystem) return listOfNotNull(
            DiscoverCardTag("骑友上传", DiscoverCardTag.Style.Filled),
            diff,
        )
        // 主槽：弯多 > 铺装 > 标签 > 等你首骑
        if (curvy == true) return listOfNotNull(diff, DiscoverCardTag("弯多", DiscoverCardTag.Style.Brand))
        // 有铺装徽章即进主槽
        RouteSurface.of(surface)?.badge?.let { b ->
            return listOfNotNull(diff, DiscoverCardTag(b, DiscoverCardTag.Style.Surface))
        }
        // Empty and hidden tags are skipped, so ["", "ADV", "川西"] yields 川西.
        tags.firstOrNull { it.isNotEmpty() && it !in hiddenTags }
            ?.let { return listOfNotNull(diff, DiscoverCardTag(it, DiscoverCardTag.Style.Brand)) }
        if (awaitingFirstRide)
            return listOfNotNull(diff, DiscoverCardTag("等你首骑", DiscoverCardTag.Style.Brand))
        // With no other match, only the difficulty chip remains, or an empty list if difficulty is
        // unknown.
        return listOfNotNull(diff)
    }
}
