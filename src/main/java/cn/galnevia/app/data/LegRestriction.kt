package cn.galnevia.app.data

import kotlinx.serialization.Serializable

// ── Leg restrictions ────────────────────────────────────────────────────────
//
// Free-text restrictions / advisories that apply to a segment of a crossing,
// anchored at an [entry] point.

@Serializable
data class LegRestriction(
    val id: String,
    val text: String,
    val tier: String? = null,
    val minDisplacementCc: Int? = null,
    val entry: RestrictionPoint,
    val km: Double? = null,
)
