/*
 * Pure index and offset math for drag-to-reorder lists. target turns a drag distance into a
 * destination row. moved and moveIn apply that move, to a copy or in place. settleOffset gives how
 * far the dragged row must travel to land, and displacement gives how far each passed-over row
 * shifts to make room.
 */
package cn.galnevia.app.ui.map

import kotlin.math.abs

/** 列表拖拽重排的纯函数数学。
 *  目标索引：位移越过邻居高度的一半才跨越该行，逐个累计；
 *  视觉位移：原位与目标之间的行挪动被拖行的高度。 */
object ReorderMath {

    fun <T> moved(a: List<T>, from: Int, to: Int): List<T> {
        if (from !in a.indices) return a
        // Out-of-range targets clamp to the ends; to=9 on four items becomes 3.
        val dest = to.coerceIn(0, a.lastIndex)
        if (dest == from) return a
        val mutable = a.toMutableList()
        // Removing first, then inserting at dest, leaves the item at index dest: [a,b,c,d] from 0
        // to 2 gives [b,c,a,d].
        mutable.add(dest, mutable.removeAt(from))
        return mutable
    }

    /** 原位重排。 */
    fun <T> moveIn(list: MutableList<T>, from: Int, to: Int) {
        if (from !in list.indices) return
        val dest = to.coerceIn(0, list.lastIndex)
        if (dest == from) return
        list.add(dest, list.removeAt(from))
    }

    fun target(from: Int, dy: Float, heights: List<Float>): Int {
        if (from !in heights.indices) return from
        var idx = from
        var remaining = abs(dy)
        val step = if (dy > 0f) 1 else -1
        while (dy != 0f) {
            val next = idx + step
            if (next !in heights.indices) break
            val h = heights[next]
            // With neighbour heights 40 then 60 and dy 55: 55 > 20 crosses the first row, leaving
            // 15, which is not over 30, so the result is from+1.
            if (remaining > h / 2f) { idx = next; remaining -= h } else break
        }
        return idx
    }

    fun settleOffset(from: Int, to: Int, heights: List<Float>): Float {
        if (from == to || from !in heights.indices || to !in heights.indices) return 0f
        // Moving down, the dragged row travels the summed heights of rows from+1 through to;
        // moving up, the negated sum of rows to through from-1.
        return if (from < to) heights.subList(from + 1, to + 1).sum()
        else -heights.subList(to, from).sum()
    }

    fun displacement(i: Int, from: Int, to: Int, draggedHeight: Float): Float = when {
        from < to && i in (from + 1)..to -> -draggedHeight
        to < from && i in to until from -> draggedHeight
        else -> 0f
    }
}
