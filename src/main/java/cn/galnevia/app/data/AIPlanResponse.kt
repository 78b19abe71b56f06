/*
 * Holds the decoded reply to an AI plan request as one serializable value with no behaviour of its
 * own.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that lacks any of these keys still decodes, and
 * readers must null-check each field.
 */
@Serializable
data class AIPlanResponse(
    val routes: List<AIRouteOption>? = null,
    val waypoints: List<AIWaypoint>? = null,
    val segments: List<AISegmentRec>? = null,
    val summary: String? = null,
    val source: String? = null,
    val warnings: List<String>? = null,
    val quota: AIQuota? = null,
    val gate: MotoGate? = null,
    val aiNote: String? = null,
    val nudge: AIPlanNudge? = null,
    /**
     * Decoded through the custom [LenientRouteOptionSerializer].
     */
    @Serializable(with = LenientRouteOptionSerializer::class)
    val route: AIRouteOption? = null
)
