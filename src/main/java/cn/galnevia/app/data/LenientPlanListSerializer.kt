/*
 * Decodes a JSON array of NavSegmentPlan element by element, while encoding and non-JSON decoding
 * use a plain list serialiser built lazily.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * Per-item-lenient serialiser for fields that hold a list of [NavSegmentPlan].
 * A plan that fails to decode is dropped and the rest are kept.
 */
object LenientPlanListSerializer : KSerializer<List<NavSegmentPlan>> {
    private val delegate by lazy { ListSerializer(NavSegmentPlan.serializer()) }
    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<NavSegmentPlan>) {
        delegate.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<NavSegmentPlan> {
        val jsonDecoder = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        // A non-array JSON value, including null, becomes an empty list instead of an error.
        val array = jsonDecoder.decodeJsonElement() as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            runCatching {
                // Uses the decoder's own Json settings; a failing element turns into null and
                // mapNotNull drops it, so [good, bad, good] yields two plans.
                jsonDecoder.json.decodeFromJsonElement(
                    NavSegmentPlan.serializer(),
                    element,
                )
            }.getOrNull()
        }
    }
}
