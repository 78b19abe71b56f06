/*
 * Serializable body holding a latitude, longitude and coordinate-system tag that defaults to
 * "bd09".
 */
package cn.galnevia.app.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RallyFinalEndBody(
    @EncodeDefault
    val coord: String = "bd09",
    val lat: Double,
    val lon: Double,
)
