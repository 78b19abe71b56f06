/*
 * Serializable body carrying a required code; decoding fails if code is absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyJoinBody(
    val code: String,
)
