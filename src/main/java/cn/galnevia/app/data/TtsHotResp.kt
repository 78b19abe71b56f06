/*
 * Serializable response wrapping a version, voice and list of TtsHotItem entries, each defaulting
 * when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsHotResp(
    val ver: Int = 0,
    val voice: String = "",
    val items: List<TtsHotItem> = emptyList()
)
