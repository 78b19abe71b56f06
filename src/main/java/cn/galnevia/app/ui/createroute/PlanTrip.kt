package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.navi.RoadType

/** The planned trip handed from the builder sheet to the preview: seed points, loop flag,
 *  and the planner's per-leg road types. */
data class PlanTrip(
    /** Where it starts; null when nothing was set. */
    val start: AiPlanPt?,
    /** Subsequent points to plan through. */
    val points: List<AiPlanPt>,
    /** Per-leg road types from the planner. */
    val types: List<RoadType>,
    /**
     * `true` when the trip loops back instead of going point-to-point, so its one "leg" is
     * really the whole closed trip.
     */
    val loopsFromFirstWaypoint: Boolean = false,
) {
    /** Points to persist for a saved edit: the start (if any) followed by the stops. */
    val savedPoints: List<AiPlanPt>
        get() = listOfNotNull(start) + points

    /** The per-leg road types to persist, as lowercase names. */
    val savedTypes: List<String>
        get() = types.map {
            // Explicit strings keep stored values independent of enum constant names, and this
            // `when` stops compiling if a RoadType is added unmapped. For example, [NATIONAL, ANY]
            // becomes ["national", "any"].
            when (it) {
                RoadType.NATIONAL -> "national"
                RoadType.EXPRESS -> "express"
                RoadType.ANY -> "any"
            }
        }
}
