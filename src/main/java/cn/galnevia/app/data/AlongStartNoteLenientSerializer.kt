package cn.galnevia.app.data

/** 以宽容方式解码 [AlongStartNote] 的序列化器。 */
internal object AlongStartNoteLenientSerializer : LenientValueSerializer<AlongStartNote>(
    { AlongStartNote.serializer() }
)
