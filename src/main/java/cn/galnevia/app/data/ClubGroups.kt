/*
 * Groups club cards into sections for the discovery page and formats their status and time text.
 * `build` emits up to four sections in a fixed order: created, joined, city, then province. A card
 * listed in `mine`, or one whose `joined` flag is set, is left out of the city and province
 * sections. The time helpers count whole local calendar days in the given zone, not 24-hour spans.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * 俱乐部发现页的归组与状态文案（纯逻辑，便于单测）。
 * chip 优先级：pending > hidden > owner > member/joined；访客无标记。
 */
object ClubGroups {

    /**
     * 段头顺序：我创建的 → 我加入的 → 本市(市名) → 省份。
     * 本地组去掉我的与已加入的；省份组同样去重。空组不出。
     */
    fun build(
        mine: List<ClubCard>,
        local: List<ClubCard>,
        nearby: List<ClubCard>,
        cityName: String?,
        provinceName: String?,
    ): List<ClubGroup> = buildList {
        // These ids let the city and province sections skip clubs already shown under the user's
        // own sections.
        val ids = mine.map { it.id }.toSet()
        // 我的俱乐部拆成 我创建的（owner）/我加入的（其余），各段内保持原有顺序。
        val created = mine.filter { it.myRole == "owner" }
        // Any role other than "owner", including null, lands in the joined section.
        val joined = mine.filter { it.myRole != "owner" }
        if (created.isNotEmpty()) add(ClubGroup("我创建的", created))
        if (joined.isNotEmpty()) add(ClubGroup("我加入的", joined))
        // A card is dropped if its `joined` flag is set, even when it is absent from `mine`.
        val localOnly = local.filter { it.id !in ids && !it.joined }
        if (localOnly.isNotEmpty()) add(ClubGroup(cityName ?: "本市", localOnly))
        // The province section is filtered only against `mine`, so a card that appears in both
        // `local` and `nearby` shows up in both sections.
        provinceGroup(mine, nearby, provinceName)?.let { add(it) }
    }

    /**
     * 省份组：标题用省份名自身，条目为 nearby 去掉我的与已加入的。
     * 无省份名或去重后为空返回 null。
     */
    fun provinceGroup(
        mine: List<ClubCard>,
        nearby: List<ClubCard>,
        provinceName: String?,
    ): ClubGroup? {
        // A null, empty or whitespace-only province name yields no province section.
        val prov = provinceName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val ids = mine.map { it.id }.toSet()
        val remaining = nearby.filter { it.id !in ids && !it.joined }
        return if (remaining.isEmpty()) null else ClubGroup(prov, remaining)
    }

    /** 全量空（无我的且无本地）→ 唯一空态。 */
    fun isEmpty(mine: List<ClubCard>, local: List<ClubCard>): Boolean = mine.isEmpty() && local.isEmpty()

    /** 行内 chip：pending → 「审核中」，hidden → 「已下架」；
     *  owner → 「会长」；普通已加入 → 「已加入」。
     *  返回 (文案, 是否进度色)。访客/纯浏览不出 chip。 */
    fun chip(c: ClubCard): Pair<String, Boolean>? = when {
        // The checks run in order, so a pending club the user owns shows 审核中 rather than 会长.
        c.status == "pending" -> "审核中" to true
        c.status == "hidden" -> "已下架" to true
        c.myRole == "owner" -> "会长" to false
        c.joined || c.myRole == "member" -> "已加入" to false
        else -> null
    }

    /** 多行压成一行（空格分隔），去行首尾空白；空行丢弃。 */
    fun oneLine(s: String): String =
        s.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

    /** 短城市名：去尾「市」（长沙市→长沙）；两字已短的或不带市的原样返回。 */
    fun shortCity(name: String): String =
        if (name.length > 2 && name.endsWith("市")) name.dropLast(1) else name

    /** 新留言的"近一段时间"提示：<1 天「今天有新留言」；
     *  1 天「昨天有新留言」；<7 天「N 天前」；<14 天「上周」；<30 天「N 周前」；≥30 不显示。
     *  按本地日历天计。 */
    fun recentText(t: Instant?, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String? {
        if (t == null) return null
        // Because whole calendar days are counted, 23:50 yesterday to 00:10 today counts as 1 day,
        // giving 昨天. A future `t` gives a negative count, which falls into 今天.
        val days = ChronoUnit.DAYS.between(t.atZone(zone).toLocalDate(), now.atZone(zone).toLocalDate()).toInt()
        return when {
            days < 1 -> "今天有新留言"
            days == 1 -> "昨天有新留言"
            days < 7 -> "$days 天前有新留言"
            days < 14 -> "上周有新留言"
            // Integer division rounds down: 14–20 days gives 2 周前, and 21–27 days gives 3.
            days < 30 -> "${days / 7} 周前有新留言"
            else -> null
        }
    }

    /** 留言气泡时间：当天 `今天 HH:mm` / 昨天 `昨天 HH:mm` / 今年 `M月d日` / 跨年 `yyyy年M月d日`。 */
    fun commentTime(t: Instant, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        val dt = t.atZone(zone)
        val days = ChronoUnit.DAYS.between(dt.toLocalDate(), now.atZone(zone).toLocalDate())
        val hm = "%02d:%02d".format(dt.hour, dt.minute)
        return when {
            // A future timestamp also produces 今天.
            days <= 0 -> "今天 $hm"
            days == 1L -> "昨天 $hm"
            // Dates from the current calendar year omit the year; anything older shows it in full.
            dt.year == now.atZone(zone).year -> "${dt.monthValue}月${dt.dayOfMonth}日"
            else -> "${dt.year}年${dt.monthValue}月${dt.dayOfMonth}日"
        }
    }

    /** 直辖市码：北京11/天津12/上海31/重庆50（前两位）。 */
    fun isMunicipality(regionId: String): Boolean =
        regionId.take(2) in setOf("11", "12", "31", "50")
}
