/*
 * Decodes a Boolean field so that bad input gives false instead of failing. A JSON decoder reads
 * the raw element, and any value that is not a JSON boolean maps to false. Other decoders use the
 * standard serializer, and any failure becomes false. Encoding is unchanged.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object LenientBooleanSerializer : KSerializer<Boolean> {
    private val inner: KSerializer<Boolean> = Boolean.serializer()
    override val descriptor: SerialDescriptor = inner.descriptor
    override fun serialize(encoder: Encoder, value: Boolean) = inner.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Boolean {
        val jd = decoder as? JsonDecoder ?: return runCatching { inner.deserialize(decoder) }.getOrDefault(false)
        val prim = jd.decodeJsonElement() as? JsonPrimitive ?: return false
        // The null literal, a number such as 1, or an unrecognised word all give false here.
        return prim.booleanOrNull ?: false
    }
}
