/*
 * Serializable result of joining a rally; missing fields decode as null, except role, which
 * defaults to "member".
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RallyJoinResult(
    val rideId: String? = null,
    val title: String? = null,
    val role: String = "member",
    val disabled: Boolean? = null,
    val notice: String? = null,
)
