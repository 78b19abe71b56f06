package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 其它平台会话条目的解码形态。 */
@Serializable
data class OtherSession(
    val platform: String = "",
    val label: String = "",
    val idleSec: Int = 0,
)
