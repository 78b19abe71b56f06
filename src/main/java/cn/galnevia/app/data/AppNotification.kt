/*
 * Serializable notification record; callers must supply id, text and createdAt, while every other
 * field has a default.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to their defaults on decode, so routeId, rideId and clubId stay null
 * when absent.
 */
@Serializable
data class AppNotification(
    val id: String,
    val recipient: String = "",
    val type: String = "system",
    val text: String,
    val routeId: String? = null,
    val rideId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String,
    val clubId: String? = null,
)
