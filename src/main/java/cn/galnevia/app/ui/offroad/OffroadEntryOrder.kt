/*
 * Turns a list of entries into display rows. Entries are first sorted by track position and
 * numbered. Each row then gets its name, subtitle and icon, plus a distance when a location is
 * given. That distance decides the final row order.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.ui.graphics.vector.ImageVector
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.TrackMath
import kotlin.math.roundToInt

/**
 * 离轨终点 / 沿途入口的显示排序与副标题。
 *
 * - 主排序：`alongM` 升序；
 * - 同 alongM 再按 `seq`；
 * - 副标题里的「第 X 公里」= `Fmt.kmFineValue(alongM)`；
 *   无地名的入口按 alongM 排序后的位次命名（入口 1 2 3）。
 * - 有定位时按到当前点直线距离升序（只动行、不动号码）。
 */
object OffroadEntryOrder {

    /** 行的图标种类。 */
    enum class Icon(val vector: ImageVector) {
        START(Icons.Filled.Flag),
        END(Icons.Filled.SportsScore),
        JOIN(Icons.Filled.CallSplit),
    }

    data class Row(
        val entry: OffroadEntry,
        /** 主标题：优先去空白后的 place，否则按 alongM 排序后的位次入口名。 */
        val name: String,
        val subtitle: String,
        val icon: Icon,
        /** 到当前点直线距离（米）；无定位为 null。 */
        val distanceM: Int?,
    )

    /**
     * The first value of me is used as latitude and the second as longitude. A null me skips both
     * the distance and the final re-sort.
     */
    fun rows(list: List<OffroadEntry>, me: Pair<Double, Double>?): List<Row> {
        val arranged = list
            .sortedWith(compareBy({ it.alongM }, { it.seq }))
        /**
         * Numbers are keyed by seq. For example, alongM values 500, 200 and 900 give the 200 entry
         * number 1.
         */
        val ordinals = arranged
            .withIndex()
            .associate { (i, e) -> e.seq to i + 1 }   // seq -> 1 基 alongM 位次

        /**
         * Rows keep the track order here. Distance ties in the later sort fall back to alongM.
         */
        val rows = arranged.map { entry ->
            val km = Fmt.kmFineValue(entry.alongM)
            // Any kind other than "start" or "end" takes the JOIN branch.
            val (subtitle, icon) = when (entry.kind) {
                "start" -> "轨迹起点" to Icon.START
                "end" -> "轨迹终点 · 第 $km 公里" to Icon.END
                else -> "沿途入口 · 轨迹第 $km 公里" to Icon.JOIN
            }
            // A whitespace-only place counts as no place. The fallback 0 does not appear, because
            // every arranged seq is a key in ordinals.
            Row(
                entry = entry,
                name = entry.place?.trim()?.ifEmpty { null } ?: "入口 ${ordinals[entry.seq] ?: 0}",
                subtitle = subtitle,
                icon = icon,
                distanceM = me?.let { (mLat, mLon) ->
                    TrackMath.haversine(mLat, mLon, entry.lat, entry.lon).roundToInt()
                },
            )
        }
        // 无定位保持轨迹顺序；有定位时较近的排更前（只动行、不动号码）。
        return if (me == null) rows
        else rows.sortedWith(
            compareBy({ it.distanceM ?: Int.MAX_VALUE }, { it.entry.alongM }),
        )
    }
}
