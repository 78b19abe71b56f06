/*
 * Serializable speed-limit payload; missing fields decode as 0 and false.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CruiseLimitDto(
    val kmh: Int = 0,
    val moto: Boolean = false,
)
