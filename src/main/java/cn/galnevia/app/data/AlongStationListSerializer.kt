/*
 * Plugs AlongStation's generated serializer into LenientListSerializer to handle lists of
 * stations.
 */
package cn.galnevia.app.data

object AlongStationListSerializer : LenientListSerializer<AlongStation>({ AlongStation.serializer() })
