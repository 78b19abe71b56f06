package cn.galnevia.app.navi

import kotlinx.serialization.Serializable

/**
 * App 侧保存的途经点：坐标、名字及是否已抵达。
 */
@Serializable
data class NaviResumeVia(
    val lat: Double,
    val lon: Double,
    /** 途经点名字。 */
    val name: String? = null,
    /** 该点是否已抵达。 */
    val passed: Boolean = false,
)
