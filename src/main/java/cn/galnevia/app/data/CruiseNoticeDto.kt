package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 一条巡航提醒。 */
@Serializable
data class CruiseNoticeDto(
    val kind: String = "",
    val icon: String = "",
    val text: String = "",
    val distM: Int = 0,
)
