package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** Current weather for a district. */
@Serializable
data class WeatherNow(
    val adcode: String = "",
    val district: String = "",
    val tempC: Double? = null,
    val text: String = "",
    val bucket: String = "unknown",
    val isDay: Boolean = true,
    val observedAt: String? = null
)
