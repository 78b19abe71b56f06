/*
 * Serializable record holding a key, text and bytes count; missing fields decode to empty or zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsHotItem(
    val key: String = "",
    val text: String = "",
    val bytes: Int = 0
)
