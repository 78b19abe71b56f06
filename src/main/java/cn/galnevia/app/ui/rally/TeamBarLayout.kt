package cn.galnevia.app.ui.rally

import kotlin.math.abs

/**
 * Collision-aware row laying for the team progress bar. Pins that are near each other (or whose
 * label would overlap) are stacked onto lower rows so every label stays readable; collisions are
 * measured from the pin centers. Items are placed by priority (highest first), then position,
 * then id. Items that fit in none of the [maxRows] rows are hidden and counted.
 *
 * All inputs are dp.
 */
object TeamBarLayout {

    class Item(val id: String, val centerDp: Float, val widthDp: Float, val priority: Int)

    class Result(val rowOf: Map<String, Int>, val hidden: Int)

    fun stack(items: List<Item>, gapDp: Float = 2f, maxRows: Int = MAX_ROWS): Result {
        /**
         * A negative maxRows throws here. Zero leaves no rows, so every item is hidden.
         */
        val rows = ArrayList<ArrayList<Item>>(maxRows)
        repeat(maxRows) { rows.add(ArrayList()) }
        val rowOf = LinkedHashMap<String, Int>()
        var hidden = 0
        /**
         * Higher priority takes the lowest free row. Position and id break ties, so equal inputs
         * always give the same rows.
         */
        val ordered = items.sortedWith(compareByDescending<Item> { it.priority }.thenBy { it.centerDp }.thenBy { it.id })
        for (item in ordered) {
            var placed = -1
            row@ for (r in 0 until rows.size) {
                for (other in rows[r]) {
                    // Example: widths 26 and 30 with a 2 dp gap need 30 dp. Centers 29 dp apart
                    // collide.
                    val minGap = (item.widthDp + other.widthDp) / 2f + gapDp
                    if (abs(other.centerDp - item.centerDp) < minGap) continue@row
                }
                placed = r
                break
            }
            // Duplicate ids each take a row, but the map keeps only the last.
            if (placed < 0) hidden++ else { rows[placed].add(item); rowOf[item.id] = placed }
        }
        return Result(rowOf, hidden)
    }

    /**
     * This is 0 when nothing was placed.
     */
    fun rowCount(r: Result): Int = (r.rowOf.values.maxOrNull() ?: -1) + 1

    /** Linear ratio → center x in dp, clamped to [0, trackDp]. */
    fun centerDp(ratio: Double, trackDp: Float): Float = (ratio.toFloat() * trackDp).coerceIn(0f, maxOf(0f, trackDp))

    /** Pin footprint in dp for overlap measuring: avatar size plus a 2dp margin. */
    fun pinWidthDp(isMe: Boolean): Float = (if (isMe) 28f else 24f) + 2f

    const val MAX_ROWS = 3
}
