package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 返回包装——`{firstRide}`。 */
@Serializable
data class FirstRideNameResponse(val firstRide: FirstRide? = null)
