package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// Both fields have defaults, so payloads without them still decode.
@Serializable
data class AIPlanNudge(val text: String = "", val icebreak: Boolean = false)
