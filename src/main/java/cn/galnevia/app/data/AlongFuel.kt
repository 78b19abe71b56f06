/*
 * Serializable record with a required summary; the station and gap lists go through custom list
 * serializers.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * If the stations or gaps key is missing, that list decodes as empty.
 */
@Serializable
data class AlongFuel(
    val summary: String,
    @Serializable(with = AlongStationListSerializer::class)
    val stations: List<AlongStation> = emptyList(),
    @Serializable(with = AlongGapListSerializer::class)
    val gaps: List<AlongGap> = emptyList(),
)
