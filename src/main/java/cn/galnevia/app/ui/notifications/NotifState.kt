package cn.galnevia.app.ui.notifications

import cn.galnevia.app.data.AppNotification
import cn.galnevia.app.ui.common.ApiFailure

/**
 * Notifications screen state; account records which sign-in the items and unread count belong to,
 * so forAccount can discard them.
 */
data class NotifState(
    val loading: Boolean = false,
    val items: List<AppNotification> = emptyList(),
    val loggedOut: Boolean = false,
    val unread: Int = 0,
    val error: ApiFailure? = null,
    val account: String? = null
) {
    /** Keeps this state for the same account; otherwise starts fresh (loading if signed in, logged out if not). */
    fun forAccount(current: String?): NotifState =
        if (account == current) this
        else NotifState(loading = current != null, loggedOut = current == null, account = current)
}
