/*
 * Serializable check-in payload: a required nickname plus a note that defaults to empty.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinBody(
    val nickname: String,
    val note: String = "",
)
