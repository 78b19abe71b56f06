/*
 * Holds a weather summary with item and alert lists; each list uses its own serializer and
 * defaults to empty when the field is absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AlongWeather(
    val summary: String,
    @Serializable(with = AlongWeatherItemListSerializer::class)
    val items: List<AlongWeatherItem> = emptyList(),
    @Serializable(with = AlongAlertListSerializer::class)
    val alerts: List<AlongAlert> = emptyList(),
)
