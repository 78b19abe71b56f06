/*
 * Delegates the descriptor and both directions to a list serializer of RouteSegmentPoi, adding
 * tolerance only on the JSON decoding path.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * JSON 内容无法解析为列表时返回 null，而不是让外层整体反序列化失败。
 */
object RouteSegmentPoisSerializer : KSerializer<List<RouteSegmentPoi>?> {
    private val inner = ListSerializer(RouteSegmentPoi.serializer())
    override val descriptor: SerialDescriptor = inner.descriptor

    override fun deserialize(decoder: Decoder): List<RouteSegmentPoi>? {
        // Non-JSON formats get no fallback, so errors from the plain list serializer propagate.
        val jsonDecoder = decoder as? JsonDecoder ?: return inner.deserialize(decoder)
        // The value is read whole first, so the outer decoder moves past it even if the conversion
        // below fails, such as for a string value.
        val element = jsonDecoder.decodeJsonElement()
        return runCatching {
            jsonDecoder.json.decodeFromJsonElement(inner, element)
        }.getOrNull()
    }

    override fun serialize(encoder: Encoder, value: List<RouteSegmentPoi>?) {
        // Null is written as an empty array, so a round trip turns null into an empty list.
        inner.serialize(encoder, value.orEmpty())
    }
}
