package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.MembershipStore
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the membership snapshot in the background so the local view converges to the
 * store's current state.
 */
internal fun MotoGatePromptRefresh(): suspend CoroutineScope.() -> Unit = { MembershipStore.refresh() }
