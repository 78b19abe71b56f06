/*
 * Serializable payload carrying only a phone number, with no code field.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneCodeBody(
    val phone: String,
)
