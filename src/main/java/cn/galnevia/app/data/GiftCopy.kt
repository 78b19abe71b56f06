/*
 * Holds the fixed gift-page wording and helpers that turn optional server text into display text,
 * using local fallbacks when that text is null or blank.
 */
package cn.galnevia.app.data

import java.time.ZoneId

/** 送礼码展示文案的纯函数 */
object GiftCopy {
    const val NOT_ELIGIBLE = "只有购买永久会员才有赠送码"
    const val INTRO_FALLBACK =
        "每张码一年内有效、只能用一次,发给朋友,在会员中心「使用兑换码」里输入就能兑。"
    const val ENTRY_TITLE = "赠送给朋友"
    const val ENTRY_SUBTITLE = "永久会员专属的兑换码"
    const val PAGE_TITLE = "赠送给朋友"

    /**
     * Local status names, used when the server sends no usable statusText.
     */
    fun statusFallback(s: GiftStatus): String = when (s) {
        GiftStatus.UNUSED -> "未使用"
        GiftStatus.USED -> "已使用"
        GiftStatus.EXPIRED -> "已过期"
    }

    /** 非空文本:null/全空白 → null(触发兜底);否则 trim */
    fun text(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A null or blank intro is replaced by INTRO_FALLBACK.
     */
    fun intro(raw: String?): String = text(raw) ?: INTRO_FALLBACK

    /** 送礼码有效期:固定 Asia/Shanghai,不随设备时区漂移 */
    fun dateText(raw: String): String? =
        cnDateText(raw, ZoneId.of("Asia/Shanghai"))
}
