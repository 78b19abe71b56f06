package cn.galnevia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 一条公告对象：[text] 公告文案 + [code] 短编号。
 */
@Serializable
data class SingleNotice(
    val code: String = "",
    val text: String = "",
) {
    companion object {
        /**
         * 从 [JsonElement] 宽松解析单条公告：JsonObject 且 text 去空白后非空 → SingleNotice；其它（null / 非对象 / 空 text / 缺 text 字段 / 类型错位）→ null。
         */
        fun from(el: JsonElement?): SingleNotice? {
            val obj = el as? JsonObject ?: return null
            // Only a JSON string counts as text, so a number or boolean there drops the whole
            // notice.
            val text = (obj["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim().orEmpty()
            if (text.isEmpty()) return null
            // Unlike text, code is kept untrimmed and falls back to empty.
            val code = (obj["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
            return SingleNotice(code = code, text = text)
        }
    }
}
