/*
 * Converts a JSON object into a surface-check result, returning null unless the surface is
 * recognised and using defaults for missing numbers.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.RouteSurface
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** 导入检测结果(路面分类 + AI 研判)。 */
data class ImportCheckResult(
    val surface: String,
    val unpavedPct: Int,
    val unpavedM: Int = 0,
    val totalM: Int = 0,
    val hint: String? = null,
    /** 一句话摘要 */
    val briefSummary: String? = null,
    /** 完整研判文本 */
    val brief: String? = null,
    /** AI 点评 */
    val aiNote: String? = null,
) {
    companion object {
        fun parse(o: JsonObject): ImportCheckResult? {
            // Absent keys, non-primitive values and JSON null all become null.
            fun prim(key: String): JsonPrimitive? = (o[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
            // Only JSON strings count, and blank text becomes null after trimming.
            fun text(key: String): String? = prim(key)?.takeIf { it.isString }?.content?.trim()?.ifEmpty { null }
            // Tries an integer parse first, otherwise truncates a decimal, so "42.9" gives 42.
            fun int(key: String): Int? =
                prim(key)?.let { it.content.toIntOrNull() ?: it.content.toDoubleOrNull()?.toInt() }
            // A missing surface, or any value other than the Paved and Offroad api values, rejects
            // the result.
            val surface = text("surface") ?: return null
            if (surface != RouteSurface.Paved.api && surface != RouteSurface.Offroad.api) return null
            // brief 为嵌套对象, 其中的 summary / brief 字段为非空字符串时取用
            fun briefText(key: String): String? =
                (o["brief"] as? JsonObject)?.get(key)?.let { it as? JsonPrimitive }
                    ?.takeIf { it.isString }?.content?.trim()?.ifEmpty { null }
            // unpavedPct is clamped, so 130 becomes 100, while unpavedM and totalM only default to
            // 0.
            return ImportCheckResult(
                surface = surface,
                unpavedPct = (int("unpavedPct") ?: 0).coerceIn(0, 100),
                unpavedM = int("unpavedM") ?: 0, totalM = int("totalM") ?: 0,
                hint = text("hint"),
                briefSummary = briefText("summary"),
                brief = briefText("brief"),
                aiNote = text("aiNote"),
            )
        }
    }
}
