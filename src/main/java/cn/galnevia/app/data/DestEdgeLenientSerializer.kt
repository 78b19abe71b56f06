package cn.galnevia.app.data

/**
 * 与 [DestRestrictionLenientSerializer] 同理：edge 形状任一离群也只丢 edge
 * （降回纯文本限制），绝不带崩整条 restriction/卡片。
 */
object DestEdgeLenientSerializer : LenientValueSerializer<DestRestriction.Edge>(
    { DestRestriction.Edge.serializer() },
)
