package cn.galnevia.app.ui.rides

import cn.galnevia.app.ui.rally.RallyCodeText

/**
 * Holds a pending ride join intent until the ride page takes it.
 *
 * @property rideId The ride to join.
 * @property code The rally code recognized from the given text, or null.
 */
object RideJoinIntent {
    data class Join(val rideId: String, val code: String?)

    /**
     * Only one join is held; a later set replaces any earlier one.
     */
    private var pending: Join? = null

    /** Queues a join for [rideId], recognizing a rally code from [text] when given. */
    fun set(rideId: String, text: String?) {
        pending = Join(rideId, text?.let { RallyCodeText.recognize(it) })
    }

    /** Takes the pending join for [rideId] exactly once, or null when none is queued for it. */
    fun take(rideId: String): Join? {
        val join = pending ?: return null
        // A join queued for another ride stays pending rather than being dropped.
        if (join.rideId != rideId) return null
        pending = null
        return join
    }
}
