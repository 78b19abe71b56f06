package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** Weather at a place along the route, at the given km mark. */
@Serializable
data class AlongWeatherItem(
    val km: Int,
    val place: String,
    val time: String,
    val text: String,
    val tempC: Int? = null,
    val wind: String? = null
)
