package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Lenient serialiser for a nullable [AIRouteOption].
 *
 * A value that is not a JSON object, or that fails to decode, becomes null
 * instead of failing the enclosing parse. Non-JSON decoders always yield null.
 */
object LenientRouteOptionSerializer : KSerializer<AIRouteOption?> {
    /**
     * The descriptor must be nullable because this serializer reads and writes null.
     */
    override val descriptor: SerialDescriptor =
        AIRouteOption.serializer().descriptor.nullable

    override fun deserialize(decoder: Decoder): AIRouteOption? {
        // Returns null without calling any decode method on the non-JSON decoder.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        // JSON null, arrays and primitives all become null here.
        val element = jsonDecoder.decodeJsonElement() as? JsonObject ?: return null
        return runCatching {
            jsonDecoder.json.decodeFromJsonElement(AIRouteOption.serializer(), element)
        }.getOrNull()
    }

    override fun serialize(encoder: Encoder, value: AIRouteOption?) {
        // Null needs encodeNull, since the non-null serializer cannot write it.
        if (value == null) encoder.encodeNull() else {
            encoder.encodeSerializableValue(AIRouteOption.serializer(), value)
        }
    }
}
