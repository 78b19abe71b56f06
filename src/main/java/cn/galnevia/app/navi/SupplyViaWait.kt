/*
 * Holds pending station items with deadlines; take claims one by proximity or earliest deadline,
 * and expire drains overdue ones.
 */
package cn.galnevia.app.navi

class SupplyViaWait {
    data class Item(val name: String, val station: RelayPt, val switchPt: RelayPt?, val deadlineMs: Long)

    private val items = ArrayList<Item>()

    val waiting: List<Item> get() = items

    fun begin(item: Item) {
        // Keeps one entry per nearby station: any existing item within 30 of the new station is
        // replaced.
        items.removeAll { RelayGeo.distance(it.station, item.station) <= 30.0 }
        items.add(item)
    }

    fun take(near: RelayPt?): Item? {
        // With a point, picks the nearest item within 100; otherwise the earliest deadline;
        // returns null if none qualifies.
        val chosen = if (near != null) {
            items.filter { RelayGeo.distance(it.station, near) <= 100.0 }
                .minByOrNull { RelayGeo.distance(it.station, near) }
        } else {
            items.minByOrNull { it.deadlineMs }
        } ?: return null
        items.remove(chosen)
        return chosen
    }

    fun expire(nowMs: Long): List<Item> {
        // A deadline equal to nowMs counts as expired; items are returned earliest first.
        val expired = items.filter { it.deadlineMs <= nowMs }.sortedBy { it.deadlineMs }
        items.removeAll(expired.toSet())
        return expired
    }

    fun cancel(item: Item) {
        items.remove(item)
    }

    fun reset() {
        items.clear()
    }
}
