/*
 * Serializable record; every field has a default, so absent JSON keys still decode.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteSegmentPoi(
    val n: String = "",
    val p: Int? = null,
    val pos: Int? = null,
)
