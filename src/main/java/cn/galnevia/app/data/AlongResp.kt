/*
 * Along-route response: a locked flag plus optional weather, fuel, charge and start-note sections.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults; fuel and charge share one type and serializer.
 */
@Serializable
data class AlongResp(
    val locked: Boolean = false,
    @Serializable(with = AlongWeatherLenientSerializer::class)
    val weather: AlongWeather? = null,
    @Serializable(with = AlongFuelLenientSerializer::class)
    val fuel: AlongFuel? = null,
    @Serializable(with = AlongFuelLenientSerializer::class)
    val charge: AlongFuel? = null,
    @Serializable(with = AlongStartNoteLenientSerializer::class)
    val startNote: AlongStartNote? = null
)
