package cn.galnevia.app.ui.rides

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.galnevia.app.data.RallyPrefill

/**
 * Navigation stack entries for the Rides tab: the Rides hub ([Home]), a rally ([Rally]) and the
 * club sub-pages.
 */
// Sealed so `when` exhaustiveness checks (e.g. in `stackSaver`) enumerate every route. `Rally` is a
// `data class` so it can carry an optional `RallyPrefill`; the default `RallyPrefill()` is used when
// nothing is seeded.
sealed interface RidesRoute {
    data object Home : RidesRoute
    data class Rally(
        val rideId: String,
        val title: String,
        val prefill: RallyPrefill = RallyPrefill(),
    ) : RidesRoute
    /** A single club's page. */
    data class ClubDetail(val id: String) : RidesRoute
    /** The create-club page. */
    data object ClubCreate : RidesRoute
    /** A club's settings page. */
    data class ClubSettings(val id: String) : RidesRoute
    /** A club's member roster; [manage] selects the managing variant. */
    data class ClubMembers(val id: String, val manage: Boolean) : RidesRoute

    /** True for any club sub-page route. */
    val isClubPage: Boolean
        get() = this is ClubDetail || this is ClubCreate || this is ClubSettings || this is ClubMembers

    /**
     * Stable identity of a route. A rally is identified by its ride id only, so its title and
     * prefill do not change it.
     */
    val saveKey: String
        get() = when (val r = this) {
            Home -> "home"
            is Rally -> "rally:${r.rideId}"
            is ClubDetail -> "club:${r.id}"
            ClubCreate -> "clubcreate"
            is ClubSettings -> "clubsettings:${r.id}"
            is ClubMembers -> "clubmembers:${r.id}:${r.manage}"
        }

    companion object {
        private const val SEP = '\u001f' // unit separator between the fields of a saved entry

        /**
         * Saves the stack as flat strings, one per route. A rally's prefill is not saved; a
         * restored rally gets the default one.
         */
        val stackSaver: Saver<SnapshotStateList<RidesRoute>, Any> = listSaver(
            save = { stack ->
                stack.map {
                    // A new route needs a branch here and a matching branch in restore, or its
                    // saved string ends the restored stack.
                    when (it) {
                        Home -> "home"
                        is Rally -> "rally$SEP${it.rideId}$SEP${it.title}"
                        is ClubDetail -> "club$SEP${it.id}"
                        ClubCreate -> "clubcreate"
                        is ClubSettings -> "clubsettings$SEP${it.id}"
                        is ClubMembers -> "clubmembers$SEP${it.id}$SEP${it.manage}"
                    }
                }
            },
            restore = { encoded ->
                // restoring stops at the first entry that can't be read
                val decoded = encoded.map { s ->
                    val parts = s.split(SEP)
                    // Entries after the first unreadable one are dropped as well, so ["home", "x",
                    // "club␟3"] restores as [Home] alone.
                    when {
                        s == "home" -> Home
                        // A title containing SEP splits into more than three parts, so that rally
                        // and every entry after it are not restored.
                        parts.size == 3 && parts[0] == "rally" && parts[1].isNotEmpty() ->
                            Rally(parts[1], parts[2])
                        parts.size == 2 && parts[0] == "club" -> ClubDetail(parts[1])
                        parts.size == 1 && s == "clubcreate" -> ClubCreate
                        parts.size == 2 && parts[0] == "clubsettings" -> ClubSettings(parts[1])
                        // Only the exact string "true" restores manage as true; any other value
                        // restores it as false.
                        parts.size == 3 && parts[0] == "clubmembers" ->
                            ClubMembers(parts[1], parts[2] == "true")
                        else -> null
                    }
                }.takeWhile { it != null }.filterNotNull()
                // the stack's root is always Home
                mutableStateListOf<RidesRoute>().apply {
                    // Home is prepended when the restored list is empty or starts elsewhere, so
                    // ["club␟7"] restores as [Home, ClubDetail("7")] and an empty save restores as
                    // [Home].
                    if (decoded.firstOrNull() != Home) add(Home)
                    addAll(decoded)
                }
            },
        )
    }
}
