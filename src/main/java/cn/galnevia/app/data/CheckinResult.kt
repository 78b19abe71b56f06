/*
 * Serializable result holding a check-in count, which decodes as zero when the field is absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResult(
    val checkinCount: Int = 0,
)
