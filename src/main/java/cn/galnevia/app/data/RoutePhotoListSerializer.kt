package cn.galnevia.app.data

/**
 * Lenient list serializer for [RoutePhoto].
 */
object RoutePhotoListSerializer : LenientListSerializer<RoutePhoto>({ RoutePhoto.serializer() })
