/*
 * Holds local default member-benefit copy and builds the shown benefit list: clean trims entries
 * and drops blank ones, and lines puts cleaned along items first, followed by the server items (or
 * FALLBACK) and an optional cruise benefit.
 */
package cn.galnevia.app.data

/**
 * 会员权益文案:服务端下发为空时使用的本地默认文案,以及权益列表的清洗与拼接。
 */
internal object MemberBenefitsCopy {
    const val SUMMARY_FALLBACK = "约伴对讲 · 离线底图 · 造路不限次"
    const val PITCH_FALLBACK = "开通会员即可使用约伴对讲和离线底图,造路不限次,摩托合规导航与复刻每天各 20 次。"

    val FALLBACK = listOf(
        "约伴对讲(会员发起,全队可用)",
        "离线底图(进山没信号也能看地图)",
        "造路不限次(免费每天 1 次)",
        "会员身份标",
        "摩托合规导航、复刻每天各 20 次(免费每天导航 2 次、复刻 1 次)",
    )

    /** 单条权益项:去首尾空白,空串回落该项默认文案。 */
    fun line(raw: String?, fallback: String): String = raw?.trim().orEmpty().ifEmpty { fallback }

    /** 权益全去空白去空项;null 返空表。 */
    fun clean(raw: List<String>?): List<String> = raw.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * 权益列表:[along] 清洗后排在最前,其后为服务端权益(清洗后为空则回落 [FALLBACK]);
     * [cruiseBenefit] 去空白后非空且尚未出现时追加在末尾。
     */
    fun lines(server: List<String>, cruiseBenefit: String? = null, along: List<String> = emptyList()): List<String> {
        // Copied to a mutable list so appending never changes FALLBACK; e.g. server [" ", ""]
        // gives the five default lines.
        val serverLines = clean(server).ifEmpty { FALLBACK }.toMutableList()
        val hcmBenefit = cruiseBenefit?.trim().orEmpty()
        if (hcmBenefit.isNotEmpty() && hcmBenefit !in serverLines) serverLines.add(hcmBenefit)
        // E.g. along ["A"] with cruise " X " and those defaults yields seven lines, with "A" first
        // and "X" last.
        return clean(along) + serverLines
    }
}
