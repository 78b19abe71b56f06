package cn.galnevia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/** Serializable feedback payload; optional fields default to empty or null. */
@Serializable
data class FeedbackBody(
    val user: String,
    val type: String,
    val text: String,
    val contact: String = "",
    val appVersion: String = "",
    val device: String = "",
    val os: String = "",
    val diag: JsonArray? = null,
)
