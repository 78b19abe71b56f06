/*
 * Bundles a phone number and code with an optional nickname, invite code and device details into
 * one serializable record.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field after code has a default, so callers may leave them out.
 */
@Serializable
data class SmsVerifyBody(
    val phone: String,
    val code: String,
    val nickname: String = "",
    val inviteCode: String? = null,
    val installId: String? = null,
    val deviceId: String? = null,
    val platform: String? = null,
    val model: String? = null,
    val appVersion: String? = null,
)
