package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.keepsPin

// While the backend reports a member as `off_route`, their position is taken from the last
// on-route distance remembered here rather than from the current progress value.
class TeamRouteMemory {
    private val lastOnRoute = HashMap<String, Double>()

    fun observe(members: List<RallyMember>) {
        val live = HashSet<String>(members.size)
        members.forEach { m ->
            live += m.userId
            val p = m.progressKm
            // Remember only positions that are on route and keep their pin.
            if (p != null && m.state != "off_route" && m.keepsPin) lastOnRoute[m.userId] = p
        }
        // Entries for members missing from this list are dropped, so an empty list forgets
        // everyone.
        lastOnRoute.keys.retainAll(live)
    }

    /**
     * An off-route member with nothing remembered falls back to current progress, which may be
     * null.
     */
    fun positionKm(m: RallyMember): Double? =
        if (m.state == "off_route") lastOnRoute[m.userId] ?: m.progressKm else m.progressKm

    fun clear() = lastOnRoute.clear()
}
