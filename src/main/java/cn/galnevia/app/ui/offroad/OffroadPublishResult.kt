/*
 * Serializable publish response; each field has a default, so absent keys still decode.
 */
package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

@Serializable
data class OffroadPublishResult(
    val routeId: String = "",
    val auditStatus: String? = null,
    val surface: String? = null,
)
