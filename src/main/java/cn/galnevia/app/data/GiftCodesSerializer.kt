/*
 * Decodes the gift-code payload leniently from a JSON tree: missing or wrongly typed fields become
 * null, false or defaults instead of throwing, and encoding is refused.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

object GiftCodesSerializer : KSerializer<GiftCodes> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("GiftCodes")

    override fun serialize(encoder: Encoder, value: GiftCodes): Nothing {
        throw UnsupportedOperationException("GiftCodes 只解码")
    }

    override fun deserialize(decoder: Decoder): GiftCodes {
        // A decoder that is not a JSON decoder gives an ineligible, empty result rather than an
        // error.
        val el = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return GiftCodes(false)
        return parse(el)
    }

    fun parse(el: JsonElement): GiftCodes {
        val o = el as? JsonObject ?: return GiftCodes(false)
        // A missing or non-array items field gives an empty list, and array entries that are not
        // objects are dropped.
        val items = (o["items"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let(::item) }
        return GiftCodes(
            eligible = (o["eligible"] as? JsonPrimitive)?.booleanOrNull ?: false,
            intro = str(o["intro"]),
            items = items,
        )
    }

    /**
     * Status goes through GiftStatus.of, so a missing or unrecognised status reads as EXPIRED.
     */
    private fun item(o: JsonObject) = GiftCodeItem(
        durationDays = (o["durationDays"] as? JsonPrimitive)?.intOrNull,
        label = str(o["label"]),
        status = GiftStatus.of(str(o["status"])),
        statusText = str(o["statusText"]),
        code = str(o["code"]),
        shareText = str(o["shareText"]),
        expiresAt = str(o["expiresAt"]),
    )

    /**
     * Only JSON strings count, so a number such as 5 or a JSON null gives null rather than text.
     */
    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
}
