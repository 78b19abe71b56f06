package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

/** 入口端点响应。 */
@Serializable
data class OffroadEntriesResult(
    val state: String = "none",
    val entries: List<OffroadEntry> = emptyList(),
)
