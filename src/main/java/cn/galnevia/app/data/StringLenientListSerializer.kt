package cn.galnevia.app.data

import kotlinx.serialization.builtins.serializer

/** Lenient list serializer for string elements. */
object StringLenientListSerializer : LenientListSerializer<String>({ String.serializer() })
