package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 空档前最后一个补给站:名字与所在里程(公里)。 */
@Serializable
data class AlongLastStation(
    val name: String,
    val km: Int,
)
