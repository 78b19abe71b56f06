/*
 * Serializable data holding a required code plus optional nickname, invite, install, device,
 * platform, model and app-version fields, each with a default.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginBody(
    val code: String,
    val nickname: String = "",
    val inviteCode: String? = null,
    val installId: String? = null,
    val deviceId: String? = null,
    val platform: String? = null,
    val model: String? = null,
    val appVersion: String? = null
)
