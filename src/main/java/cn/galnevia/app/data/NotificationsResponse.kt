package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// ───────── 通知 ─────────

@Serializable
data class NotificationsResponse(
    val items: List<AppNotification> = emptyList(),
    val unread: Int = 0,
)
