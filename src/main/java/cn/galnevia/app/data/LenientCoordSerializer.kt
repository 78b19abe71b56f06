package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// ── Lenient number decoders ───────────────────────────────────────────────
//
// A per-field serializer that tries to parse a coordinate and falls back to
// null instead of failing, so the parent decode can continue.

internal object LenientCoordSerializer : KSerializer<Double?> {
    private val delegate: KSerializer<Double?> = Double.serializer().nullable
    override val descriptor: SerialDescriptor get() = delegate.descriptor
    override fun serialize(encoder: Encoder, value: Double?) = delegate.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Double? {
        // For decoders other than JSON, any decode failure maps to null.
        val jd = decoder as? JsonDecoder ?: return runCatching { delegate.deserialize(decoder) }.getOrNull()
        // Reading the whole element consumes arrays and objects too, leaving the parent positioned
        // after this field.
        val prim = jd.decodeJsonElement() as? JsonPrimitive ?: return null
        if (prim is JsonNull) return null
        if (prim.isString) return null  // quoted values are not coerced to numbers
        // Non-finite results become null, e.g. 1e400 parses to Infinity and NaN parses to NaN.
        return prim.content.toDoubleOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() }
    }
}
