/*
 * Serializable result of a car-route lookup; its defaults describe an unresolved answer with no
 * highway and no provinces.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CarRoadResp(
    val noHighway: Boolean = true,   // true=没上高速
    val provinces: List<String> = emptyList(),   // 省 + 自治区/直辖市
    val resolved: Boolean = false,   // 是否查到明确答案
)
