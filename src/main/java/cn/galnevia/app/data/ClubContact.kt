package cn.galnevia.app.data

import java.time.Instant

/**
 * 俱乐部联系人:微信号 + 二维码。
 *
 * [qrExpired] 是服务器给出的过期标记;[qrUpdatedAt] / [qrDaysAgo] 用于渲染"几天前更新"。
 */
data class ClubContact(
    val wechatId: String? = null,
    val qrUrl: String? = null,
    val qrUpdatedAt: Instant? = null,
    val qrDaysAgo: Int? = null,
    val qrExpired: Boolean = false,
)
