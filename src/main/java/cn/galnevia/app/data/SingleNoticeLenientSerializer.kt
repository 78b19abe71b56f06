/*
 * Decodes a nullable SingleNotice without throwing. JSON input goes through SingleNotice.from,
 * while other formats use the generated serializer, and any failure becomes null.
 */
package cn.galnevia.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * JSON 输入交给 [SingleNotice.from] 宽松解析；其它解码器委托生成的序列化器，解码失败或 text 为空白时返回 null。
 */
object SingleNoticeLenientSerializer : KSerializer<SingleNotice?> {
    private val delegate: KSerializer<SingleNotice?> by lazy { SingleNotice.serializer().nullable }
    override val descriptor: SerialDescriptor
        get() = delegate.descriptor

    /**
     * Encoding is strict: a null or a notice is written unchanged by the generated serializer.
     */
    override fun serialize(encoder: Encoder, value: SingleNotice?) = delegate.serialize(encoder, value)

    /**
     * For example, {"text":"  "}, a bare number or a missing text field all decode to null here.
     */
    override fun deserialize(decoder: Decoder): SingleNotice? = when (decoder) {
        is JsonDecoder -> SingleNotice.from(decoder.decodeJsonElement())
        else -> runCatching { delegate.deserialize(decoder) }.getOrNull()
            ?.takeIf { it.text.isNotBlank() }
    }
}
