/*
 * Serializable request body carrying the phone number for an SMS send.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendBody(
    val phone: String,
)
