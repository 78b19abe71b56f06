/*
 * Models a cruise tick response decoded with kotlinx.serialization; every property has a default,
 * so absent keys decode to empty, zero or null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Nested light, limit and notice objects stay null when the payload omits them.
 */
@Serializable
data class CruiseTickResp(
    val state: String = "",
    val nextPollSec: Int = 0,
    val serverTimeMs: Long = 0L,
    val light: CruiseLightDto? = null,
    val limit: CruiseLimitDto? = null,
    val notice: CruiseNoticeDto? = null,
)
