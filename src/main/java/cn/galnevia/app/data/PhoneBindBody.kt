/*
 * Serializable payload pairing a phone number with its code; mergeOk defaults to false.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBindBody(
    val phone: String,
    val code: String,
    val mergeOk: Boolean = false,
)
