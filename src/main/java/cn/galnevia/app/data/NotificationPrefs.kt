package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 通知偏好。字段全给默认,缺字段的旧数据解码时按默认开启。
 */
@Serializable
data class NotificationPrefs(
    /** 社交通知(默认开) */
    val social: Boolean = true,
    /** Rally 通知(默认开) */
    val rally: Boolean = true,
    /** 账号通知(默认开) */
    val account: Boolean = true,
)
