package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 灯阵 light 消息：distM + arrows。 */
@Serializable
data class CruiseLightDto(
    val distM: Int = 0,
    val arrows: List<CruiseArrowDto> = emptyList(),
)
