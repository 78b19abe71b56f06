package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPublishReady

/**
 * Simplifies the ready plan's points (ε = 8) and encodes them as a polyline.
 */
internal fun run_simplifiedPolyline(outcome: TrackPublishReady.Outcome): String =
    TrackMath.polyline(
        TrackMath.simplify(
            (outcome as TrackPublishReady.Outcome.Ready).plan.points,
            8.0
        )
    )
