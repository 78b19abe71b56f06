/*
 * Serializes an enum as its constant's name and reads it back, returning the caller's fallback
 * instead of throwing when the input names no known constant. Being open, it can be subclassed
 * with a fixed serial name, value list and fallback.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * 容错 enum 序列化器：**未知 NAME 回退到调用方给的 fallback**，不抛 SerializationException。
 */
open class TolerantEnumSerializer<E : Enum<E>>(
    serialName: String,
    private val values: List<E>,
    private val fallback: E,
) : KSerializer<E> {

    /**
     * The descriptor is declared as a string primitive to match what serialize writes.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): E {
        // JSON 解码器走 JsonElement，非字符串或未知 NAME → fallback
        val name = if (decoder is JsonDecoder) {
            (decoder.decodeJsonElement() as? JsonPrimitive)?.takeIf { it.isString }?.content
        } else decoder.decodeString()
        // Matching is exact and case-sensitive: a JSON number gives a null name, and an unknown
        // name like "Foo" also yields fallback.
        return values.firstOrNull { it.name == name } ?: fallback
    }

    /**
     * Only the name is stored, so renaming a constant makes old data decode to fallback.
     */
    override fun serialize(encoder: Encoder, value: E) =
        encoder.encodeString(value.name)
}
