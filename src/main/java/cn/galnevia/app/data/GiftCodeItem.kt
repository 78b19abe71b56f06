/*
 * Holds one gift-code row from the server and derives its display text; each derived value prefers
 * trimmed, non-blank server text from GiftCopy.text and otherwise falls back to a local default.
 */
package cn.galnevia.app.data

/** 会员码(一行) */
data class GiftCodeItem(
    val durationDays: Int? = null,
    val label: String? = null,
    val status: GiftStatus,
    val statusText: String? = null,
    val code: String? = null,
    val shareText: String? = null,
    val expiresAt: String? = null,
) {
    /** 只有「未使用」能分享;已用/过期只展示。扣 null/空白。 */
    val isShareable: Boolean get() = status == GiftStatus.UNUSED && !code.isNullOrBlank()
    /**
     * Falls back from a non-blank label to the day count, so durationDays 30 gives "30 天会员", and
     * then to a fixed name.
     */
    val title: String get() = GiftCopy.text(label) ?: durationDays?.let { "$it 天会员" } ?: "会员兑换码"
    val statusLabel: String get() = GiftCopy.text(statusText) ?: GiftCopy.statusFallback(status)
    // Expiry date formatted in the Asia/Shanghai zone, prefixed with "有效期至 ".
    val validUntilLine: String? get() = expiresAt?.let { GiftCopy.dateText(it) }?.let { "有效期至 $it" }
    /**
     * With no usable shareText, the raw code is shared, or an empty string if code is null.
     */
    val shareContent: String get() = GiftCopy.text(shareText) ?: code.orEmpty()
}
