package cn.galnevia.app.data

/**
 * The generated serializer comes through a lambda, so it is obtained only when called.
 */
object AlongLastStationLenientSerializer : LenientValueSerializer<AlongLastStation>(
    { AlongLastStation.serializer() },
)
