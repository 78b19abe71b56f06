/*
 * LenientListSerializer bound to AlongGap's generated serializer; AlongFuel.gaps decodes through
 * it.
 */
package cn.galnevia.app.data

object AlongGapListSerializer : LenientListSerializer<AlongGap>(
    { AlongGap.serializer() },
)
