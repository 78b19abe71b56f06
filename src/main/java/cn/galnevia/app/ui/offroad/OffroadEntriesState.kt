/*
 * Lists the states an entries load can report. Only Refused carries a message and only Ready
 * carries entries. Every other case is a data object with no fields.
 */
package cn.galnevia.app.ui.offroad

internal sealed interface OffroadEntriesState {
    data object Pending : OffroadEntriesState

    data object Loading : OffroadEntriesState

    data object NeedLogin : OffroadEntriesState

    data object Network : OffroadEntriesState

    data class Refused(
        val message: String,
    ) : OffroadEntriesState

    data object Unavailable : OffroadEntriesState

    data object None : OffroadEntriesState

    data class Ready(val entries: List<OffroadEntry>) : OffroadEntriesState
}
