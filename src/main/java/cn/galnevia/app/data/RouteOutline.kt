package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * A shape-only, normalized ("unit box") polyline geometry of a planned trail.
 * w/h carry the bbox aspect ratio.
 */
@Serializable
data class RouteOutline(
    val w: Double,
    val h: Double,
    /** [[u, v], ...] in the unit box. */
    val points: List<List<Double>> = emptyList(),
) {
    companion object { const val GEOMETRY_KEY = "outline" }

    /**
     * Flips [points] vertically (v' = 1 − v) and renders `"u,v;u,v;…"`.
     * Points with fewer than two coordinates are skipped.
     */
    val thumbPolyline: String
        get() = points
            .filter { it.size >= 2 }
            .joinToString(";") { "${it[0]},${1.0 - it[1]}" }

    /**
     * True when the outline has more than two points and its first and last points
     * lie within [CLOSED_LOOP_TOL] of each other in the unit box.
     */
    val closedLoop: Boolean
        get() {
            val first = points.firstOrNull() ?: return false
            val last = points.last()
            // Three points are required so a two-point segment is never a loop; short coordinate
            // lists also return false.
            if (first.size < 2 || last.size < 2 || points.size <= 2) return false
            // First (0, 0) and last (0.01, 0.01) give a gap of about 0.0141, which is within 0.02,
            // so the outline counts as closed.
            return kotlin.math.hypot(first[0] - last[0], first[1] - last[1]) <= CLOSED_LOOP_TOL
        }
}

/** Endpoint gap in the unit box below which a route reads as closed (see closedLoop). */
private const val CLOSED_LOOP_TOL = 0.02
