/*
 * Holds a club's contact visibility, WeChat id, QR code state and review data; every field has a
 * default.
 */
package cn.galnevia.app.data

import java.time.Instant

data class ClubSettings(
    val showWechat: Boolean = true,
    val showQr: Boolean = true,
    val contactScope: String = "members",
    val wechatId: String = "",
    val hasQr: Boolean = false,
    val qrUpdatedAt: Instant? = null,
    val review: ClubReview = ClubReview(),
    /** 二维码图片的 URL。 */
    val qrUrl: String? = null,
)
