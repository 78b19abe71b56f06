package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 弯度：总弯数、急弯数与每公里弯数。 */
@Serializable
data class RouteCurves(
    val count: Int,
    val sharp: Int,
    val perKm: Double,
)
