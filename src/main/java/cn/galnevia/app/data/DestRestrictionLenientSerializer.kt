package cn.galnevia.app.data

/**
 * [DestRestriction] 是持久化解码墙：库里可能有形状离群 / 解码异常的条目。把任一条解坏
 * 就该只丢这一个 restriction 字段（降级为纯文本限制），绝不带崩整条草稿/已记录卡片。对缺字段的旧形状，
 * [DestRestriction.minDisplacementCc] 与 [DestRestriction.edge] 走 null 默认。
 */
internal object DestRestrictionLenientSerializer : LenientValueSerializer<DestRestriction>({ DestRestriction.serializer() })
