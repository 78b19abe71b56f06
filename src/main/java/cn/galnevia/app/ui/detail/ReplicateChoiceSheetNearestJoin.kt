/*
 * Computes a nearest join from a plan point and a geometry's coordinates.
 */
package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.navi.NearestJoin

/**
 * Returns null without calling compute when geo has no coordinates.
 */
internal fun computeNearestJoin(pt: AiPlanPt, geo: Geo): NearestJoin.Result? =
    geo.coords?.let { NearestJoin.compute(pt, it) }
