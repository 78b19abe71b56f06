/*
 * Turns a JSON document with a "tags" array and an optional "version" into typed tag definitions
 * that can be looked up by id. The whole document is rejected only when the root is not an object
 * or "tags" is not an array. A tag that fails validation is dropped on its own. Inside a tag, one
 * malformed level rejects the whole tag.
 */
package cn.galnevia.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** 标签定义集合。 */
data class RiderTagDefs(val version: Long, val tags: List<RiderTagDef>) {

    /**
     * The first match wins, so duplicate ids resolve to the earliest tag in file order.
     */
    fun tag(id: String): RiderTagDef? = tags.firstOrNull { it.id == id }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** 解析标签定义 JSON；结构异常则返回 null。 */
        fun parse(text: String): RiderTagDefs? {
            // Malformed text throws, and runCatching turns that into null.
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull()
                as? JsonObject ?: return null
            val arr = root["tags"] as? JsonArray ?: return null
            // A missing or non-numeric version becomes 0.
            return RiderTagDefs(
                version = root["version"].number()?.toLong() ?: 0L,
                tags = arr.mapNotNull { parseTag(it) },
            )
        }

        fun parseTag(v: JsonElement): RiderTagDef? {
            val o = v as? JsonObject ?: return null
            val id = o["id"].string()?.takeIf { it.isNotEmpty() } ?: return null
            val levelsArr = o["levels"] as? JsonArray ?: return null
            // The `return null` inside this lambda returns from parseTag, not just from the
            // lambda.
            val levels = levelsArr.map { lv ->
                val lo = lv as? JsonObject ?: return null
                RiderTagLevelDef(
                    level = lo["level"].number()?.toInt() ?: return null,
                    threshold = lo["threshold"].number() ?: return null,
                    unit = lo["unit"].string() ?: return null,
                    desc = lo["desc"].string() ?: return null,
                    params = lo["params"] as? JsonObject ?: JsonObject(emptyMap()),
                )
            }
            // An empty "levels" array rejects the tag.
            if (levels.isEmpty()) return null
            // "enabled" must be a JSON boolean literal, so the quoted "true" is rejected. Levels
            // are sorted ascending, and ties keep file order.
            return RiderTagDef(
                id = id,
                name = o["name"].string() ?: return null,
                enabled = (o["enabled"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }?.booleanOrNull ?: return null,
                metric = o["metric"].string() ?: return null,
                source = o["source"].string() ?: return null,
                field = o["field"].string(),
                params = o["params"] as? JsonObject ?: JsonObject(emptyMap()),
                levels = levels.sortedBy { it.level },
            )
        }

        /**
         * Only quoted values count as strings. Likewise, number() accepts 5 as 5.0 but rejects
         * "5".
         */
        private fun JsonElement?.string(): String? =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** 非字符串的数值原语；整数优先按 Long 读取。 */
        internal fun JsonElement?.number(): Double? =
            (this as? JsonPrimitive)?.takeIf { !it.isString }
                ?.let { it.longOrNull?.toDouble() ?: it.doubleOrNull }
    }
}
