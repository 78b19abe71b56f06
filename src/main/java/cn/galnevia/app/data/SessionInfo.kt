/*
 * Describes one session as a serializable data class; every property has a default, so keys
 * missing from decoded input fall back to empty, false or null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val id: String = "",
    val current: Boolean = false,
    val active: Boolean = false,
    val platform: String = "",
    val label: String = "",
    val appVersion: String = "",
    val createdAt: String = "",
    val lastSeenAt: String? = null,
)
