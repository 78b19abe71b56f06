/*
 * Holds a trip being composed (start, up to three via points, end, and the slot to fill next) in
 * Compose state, so any UI reading it updates when it changes. The companion Saver flattens the
 * draft to four strings: slot name, start JSON, vias JSON array and end JSON. On restore, it turns
 * unparsable entries into null or empty values. snapshot() gives a fixed copy of the points.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.AiPlanPt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 行程草稿：起点、途经点（至多保留 3 个）、终点，以及当前待填的槽位。
 * start/end 为 null 表示该段尚未选定。
 */
class TripDraft(
    start: AiPlanPt? = null,
    vias: List<AiPlanPt> = emptyList(),
    end: AiPlanPt? = null,
    slot: TripSlot = TripSlot.END,
) {
    var start by mutableStateOf(start)
    /**
     * The three-point cap applies at construction, including on restore; for example, five
     * restored vias keep only the first three.
     */
    val vias = mutableStateListOf<AiPlanPt>().apply { addAll(vias.take(3)) }
    var end by mutableStateOf(end)
    var slot by mutableStateOf(slot)

    /**
     * toList copies vias, so later edits to the state list leave the Snapshot unchanged.
     */
    fun snapshot() = Snapshot(start, vias.toList(), end)

    fun clear() {
        start = null
        vias.clear()
        end = null
        slot = TripSlot.END
    }

    data class Snapshot(val start: AiPlanPt?, val vias: List<AiPlanPt>, val end: AiPlanPt?)

    companion object {
        fun fresh() = TripDraft()
        /**
         * ignoreUnknownKeys lets saved JSON that has extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** 以字符串列表保存：槽位名、起点 JSON、途经点 JSON 数组、终点 JSON；无法解析的项恢复为空。 */
        val Saver: Saver<TripDraft, Any> = listSaver(
            save = { d: TripDraft ->
                listOf(
                    d.slot.name,
                    d.start?.let { json.encodeToString(AiPlanPt.serializer(), it) } ?: "",
                    json.encodeToString(ListSerializer(AiPlanPt.serializer()), d.vias.toList()),
                    d.end?.let { json.encodeToString(AiPlanPt.serializer(), it) } ?: "",
                )
            },
            restore = { list: List<Any?> ->
                TripDraft(
                    start = list.getOrNull(1).savedPt(),
                    vias = (list.getOrNull(2) as? String)?.let {
                        // A malformed vias string restores as an empty list instead of throwing.
                        runCatching { json.decodeFromString(ListSerializer(AiPlanPt.serializer()), it) }.getOrNull()
                    } ?: emptyList(),
                    end = list.getOrNull(3).savedPt(),
                    slot = TripSlot.entries.firstOrNull { it.name == list.getOrNull(0) } ?: TripSlot.END,
                )
            },
        )

        private fun Any?.savedPt(): AiPlanPt? {
            // Save writes an empty string for a null point, so empty maps back to null; a decode
            // failure also yields null.
            val s = (this as? String)?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { json.decodeFromString(AiPlanPt.serializer(), s) }.getOrNull()
        }
    }
}
