package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 仅 `points` 字段。 */
@Serializable
data class FirstRideClaimBody(val points: List<FirstRidePoint>)
