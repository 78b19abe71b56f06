/*
 * Serializable session list with counts and flags; any absent field takes its default, and max
 * defaults to 2.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable data class SessionsResult(
    val sessions: List<SessionInfo> = emptyList(),
    val others: Int = 0,
    val max: Int = 2,
    val singleOnline: Boolean = false,
)
