/*
 * Serializable request body between start and end GatePt points; only start, end and kind lack
 * defaults, so every other field may be omitted.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, fields still at their defaults are left out when encoding.
 */
@Serializable
data class MotoGateReqBody(
    val start: GatePt,
    val end: GatePt,
    val via: List<GatePt> = emptyList(),
    val kind: String,
    val settle: Boolean = false,
    val clientDay: String? = null,
    val at: String? = null,
    val hold: Boolean = false,
    val commit: Boolean = false,
    val clientMotoUnavailable: Boolean = false,
    val role: String? = null,
    val routeRef: String? = null,
    val tripVia: List<GatePt> = emptyList(),
    val resume: Boolean = false,
)
