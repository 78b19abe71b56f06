/*
 * Declares a singleton serializer for AlongWeather, built on the lenient value serializer base.
 */
package cn.galnevia.app.data

/**
 * The generated AlongWeather serializer is handed to the base through a lambda.
 */
object AlongWeatherLenientSerializer :
    LenientValueSerializer<AlongWeather>({ AlongWeather.serializer() })
