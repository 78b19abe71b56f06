/*
 * Decodes an optional MembershipLapse so that bad input gives null instead of failing the parent
 * decode. With JSON, the raw element is read first and anything that is not an object maps to
 * null. Other decoders use the nullable serializer, and any failure becomes null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

internal object LenientLapseSerializer : KSerializer<MembershipLapse?> {
    private val inner: KSerializer<MembershipLapse?> = MembershipLapse.serializer().nullable
    override val descriptor: SerialDescriptor = inner.descriptor
    override fun serialize(encoder: Encoder, value: MembershipLapse?) = inner.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): MembershipLapse? {
        val jd = decoder as? JsonDecoder ?: return runCatching { inner.deserialize(decoder) }.getOrNull()
        val el = jd.decodeJsonElement()
        if (el !is JsonObject) return null  // null literal OR malformed structure both map to "no lapse"
        // The field's element has already been read out whole, so if this object decode fails,
        // only this field becomes null and the parent decode keeps going.
        return runCatching { jd.json.decodeFromJsonElement(MembershipLapse.serializer(), el) }.getOrNull()
    }
}
