package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

/**
 * Nullable-safe wrapper around any inner serialiser. With a JSON decoder:
 *
 * - explicit JSON `null` → null
 * - type drift (a value the inner serialiser can't decode) → null, instead of
 *   crashing the parse and discarding the whole response
 */
open class LenientValueSerializer<T : Any>(
    inner: () -> KSerializer<T>,
) : KSerializer<T?> {

    /**
     * The factory runs on first use, not when this serializer is constructed.
     */
    private val item: KSerializer<T> by lazy(inner)
    private val delegate: KSerializer<T?> by lazy { item.nullable }

    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: T?) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): T? {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return delegate.deserialize(decoder)
        val element = jsonDecoder.decodeJsonElement()
        // Handled before the inner serializer, which may not accept null when T is non-nullable.
        if (element is JsonNull) return null
        return runCatching {
            // A number where an object is expected gives null, and the enclosing object still
            // decodes.
            jsonDecoder.json.decodeFromJsonElement(item, element)
        }.getOrNull()
    }
}
