/*
 * Models a serializable plan request in which only end and vibe must be given; targetKm defaults
 * to 0 and every other field to null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AIPlanRequest(
    val start: AiPlanPt? = null,
    val end: AiPlanPt,
    val vibe: String,
    val text: String? = null,
    val city: String? = null,
    val scale: String? = null,
    val targetKm: Int = 0,
    val level: String? = null,
    val nick: String? = null,
    val waypoints: List<AIPlanVia>? = null,
)
