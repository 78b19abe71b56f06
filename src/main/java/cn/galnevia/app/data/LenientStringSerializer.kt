package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient nullable string serialiser.
 *
 * Any JSON value that is not a string (Boolean, number, object, array, null)
 * deserialises as null instead of failing the parse. With a non-JSON decoder,
 * a decode failure also yields null.
 *
 * Cost: strict type-shape enforcement for String-typed fields is lost.
 */
object LenientStringSerializer : KSerializer<String?> {

    private val inner = String.serializer().nullable
    override val descriptor = inner.descriptor

    override fun serialize(encoder: Encoder, value: String?) {
        inner.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): String? {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return runCatching { inner.deserialize(decoder) }.getOrNull()
        // JsonNull is a JsonPrimitive, so it passes here and yields null below.
        val element = jsonDecoder.decodeJsonElement() as? JsonPrimitive ?: return null
        // isString separates quoted from bare values: "42" gives "42", 42 gives null.
        return if (element.isString) element.content else null
    }
}
