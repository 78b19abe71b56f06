package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Flat, short-key JSON encoding of [RouteFacts].
 * Absent or odd-shaped fields fall back to defaults.
 */
internal object RouteFactsSerializer : KSerializer<RouteFacts> {
    /**
     * JsonElement's descriptor is borrowed because this serializer builds and reads a free-form
     * object itself rather than declaring each field.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): RouteFacts {
        // A non-JSON decoder, or a top-level value that isn't an object, yields all-default facts
        // instead of throwing.
        val d = decoder as? JsonDecoder ?: return RouteFacts()
        val o = d.decodeJsonElement() as? JsonObject ?: return RouteFacts()

        // Structs with missing per-item fields fold to item-level defaults rather than dropping
        // the whole field (e.g. one mix leg missing `k` keeps its valid neighbors); only a
        // non-array, or an array holding a non-object, drops the field entirely.
        return RouteFacts(
            label = str(o["label"]),
            mix = objects(o["mix"])?.map { m ->
                RouteFacts.Mix(
                    k = str(m["k"]).orEmpty(),
                    m = int(m["m"]) ?: 0,
                    n = str(m["n"])?.takeIf { it.isNotBlank() },
                )
            },
            lines = objects(o["lines"])?.map { l ->
                RouteFacts.Line(
                    kind = str(l["kind"]).orEmpty(),
                    text = str(l["text"]).orEmpty(),
                )
            },
            chips = objects(o["chips"])?.map { c ->
                RouteFacts.Fact(
                    text = str(c["text"]).orEmpty(),
                    src = str(c["src"]),
                )
            },
            note = str(o["note"]),
        )
    }

    override fun serialize(encoder: Encoder, value: RouteFacts) {
        val e = encoder as? JsonEncoder ?: return
        // Null fields are omitted, so an all-default RouteFacts encodes to `{}` and
        // round-trips back to the same default.
        e.encodeJsonElement(buildJsonObject {
            value.label?.let { put("label", it) }
            value.mix?.let { mix ->
                put("mix", buildJsonArray {
                    mix.forEach { m ->
                        add(buildJsonObject {
                            // `k` and `m` are always written, even as "" or 0, matching the
                            // defaults decoding falls back to.
                            put("k", m.k)
                            put("m", m.m)
                            // Decoding turns a blank `n` into null, so a blank value does not
                            // round-trip.
                            m.n?.let { put("n", it) }
                        })
                    }
                })
            }
            value.lines?.let { lines ->
                put("lines", buildJsonArray {
                    lines.forEach { l -> add(buildJsonObject { put("kind", l.kind); put("text", l.text) }) }
                })
            }
            value.chips?.let { chips ->
                put("chips", buildJsonArray {
                    chips.forEach { f ->
                        add(buildJsonObject {
                            put("text", f.text)
                            // A null `src` is left out, and reads back as null.
                            f.src?.let { put("src", it) }
                        })
                    }
                })
            }
            value.note?.let { put("note", it) }
        })
    }

    /**
     * Numbers, booleans and JSON null count as absent, so `"label": 5` decodes as null.
     */
    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun int(e: JsonElement?): Int? {
        val p = e as? JsonPrimitive ?: return null
        // Quoted numbers such as `"3"` are rejected; only bare JSON numbers count.
        if (p.isString) return null
        // Int first; fall back to Double → only accept integer-valued numbers, so a fractional
        // wire value is rejected (null) rather than silently truncated.
        p.content.toIntOrNull()?.let { return it }
        val v = p.content.toDoubleOrNull() ?: return null
        // Worked values: `2.0` gives 2 and `1e3` gives 1000, while `2.5` and `3e9` (above
        // Int.MAX_VALUE) give null.
        return if (v % 1.0 == 0.0 && v in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) v.toInt() else null
    }

    // Null unless the element is an array whose elements are all objects.
    private fun objects(e: JsonElement?): List<JsonObject>? = (e as? JsonArray)?.map { it as? JsonObject ?: return null }
}
