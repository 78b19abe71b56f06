package cn.galnevia.app.ui.rides

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.navi.SegmentPlan

/**
 * Every dialog / one-shot flag the rides action handlers flip, bundled into ONE value.
 *
 * [Saver]: the dialog targets are [RideInvite]s that don't fit the primitive-only value savers,
 * so the state is persisted via `listSaver` over JSON-encoded strings.
 */
class RideActionsState {
    /** Invite being deleted; null = no delete dialog. */
    var deleting: RideInvite? by mutableStateOf(null)

    /** One-shot message to show; null = nothing to show. */
    var notice: String? by mutableStateOf(null)

    /** Ride whose meeting point is being filled; null = none. */
    var filling: RideCoordFill? by mutableStateOf(null)

    /** Ride a content report targets; null = closed. */
    var reporting: RideInvite? by mutableStateOf(null)

    /** The userId whose user-report dialog is open; null = closed. */
    var reportingUser: String? by mutableStateOf(null)

    /** Ride being linked; null = none. */
    var linking: RideInvite? by mutableStateOf(null)

    /** Ride being shared; null = none. */
    var sharing: RideInvite? by mutableStateOf(null)

    /** Wants the Create Ride dialog open (blank form). */
    var creating: Boolean by mutableStateOf(false)

    /** Non-null → the Create Ride form opens pre-filled from this ride. */
    var createPrefill: RideInvite? by mutableStateOf(null)

    /** Route plan to preview; null = none. */
    var navPlan: SegmentPlan? by mutableStateOf(null)

    /** ID of the ride a meeting-point lookup is in progress for. */
    var locatingRideId: String? by mutableStateOf(null)

    /**
     * Entries are positional, so restore reads each field by its index in the save list. Inserting
     * an entry mid-list shifts every later index, so new entries go at the end.
     */
    companion object {
        /** Persistence for the state — see the class note. */
        val Saver: Saver<RideActionsState, Any> =
            listSaver<RideActionsState, String>(
                save = { s ->
                    listOf(
                        s.deleting.enc(),
                        s.notice ?: "",
                        s.reporting.enc(),
                        s.reportingUser ?: "",
                        s.linking.enc(),
                        s.sharing.enc(),
                        if (s.creating) "1" else "",
                        s.createPrefill.enc(),
                        // filling / navPlan / locatingRideId are not persisted.
                    )
                },
                restore = { l ->
                    /** Positional string at [i], or "" when out of range. */
                    fun at(i: Int): String = if (i >= 0 && i < l.size) l[i] else ""

                    RideActionsState().apply {
                        // Indices 0 to 7 follow the save order exactly. at() gives "" for a
                        // shorter list, so missing entries come back as null or false.
                        deleting = at(0).dec()
                        // No notice and an empty notice both save as "", so an empty message comes
                        // back as null.
                        notice = at(1).ifEmpty { null }
                        reporting = at(2).dec()
                        reportingUser = at(3).ifEmpty { null }
                        linking = at(4).dec()
                        sharing = at(5).dec()
                        // Only "1" restores as true. Any other value, including a missing entry,
                        // gives false.
                        creating = at(6) == "1"
                        createPrefill = at(7).dec()
                    }
                },
            )

        /** A [RideInvite] → its JSON text, or "" when null. */
        private fun RideInvite?.enc(): String =
            this?.let { Api.json.encodeToString(RideInvite.serializer(), it) } ?: ""

        /** JSON text → a [RideInvite], or null when empty / unparseable. */
        private fun String.dec(): RideInvite? {
            // "" is the marker enc() writes for null.
            val raw = takeIf { it.isNotEmpty() } ?: return null
            // Text that no longer decodes makes this dialog target null, so the restore does not
            // throw.
            return runCatching { Api.json.decodeFromString(RideInvite.serializer(), raw) }.getOrNull()
        }
    }
}
