package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * Per-item-lenient list serialiser. With a JSON decoder each array element is
 * decoded on its own and elements that fail to decode are dropped, so one
 * off-shape item doesn't empty the whole list. A value that is not a JSON
 * array decodes as an empty list.
 */
open class LenientListSerializer<T>(
    element: () -> KSerializer<T>,
) : KSerializer<List<T>> {

    /**
     * The factory runs on first use, not when this serializer is constructed.
     */
    private val item: KSerializer<T> by lazy(element)
    private val delegate: KSerializer<List<T>> by lazy { ListSerializer(item) }

    override val descriptor: SerialDescriptor get() = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) =
        delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        // Non-JSON formats fall back to the strict list serializer, where one bad element fails
        // the whole list.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return delegate.deserialize(decoder)
        // Anything other than an array yields an empty list.
        val array = jsonDecoder.decodeJsonElement() as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            runCatching {
                // Each element decodes through the decoder's own Json instance, keeping its
                // configuration. Any exception drops only that element, so [a, bad, b] yields [a,
                // b].
                jsonDecoder.json.decodeFromJsonElement(item, element)
            }.getOrNull()
        }
    }
}
