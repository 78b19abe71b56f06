package cn.galnevia.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtStackTransition

/**
 * The "me" section with its own route stack, starting at Home.
 */
@Composable
fun MeNav(
    autoOpenMembership: Boolean = false,
    onOpenTrackRecord: () -> Unit = {},
    onAutoOpenConsumed: () -> Unit = {},
    /** Open a ride's detail by ride id. */
    onOpenRide: (String) -> Unit = {},
    /** Open a club detail by club id. */
    onOpenClub: (String) -> Unit = {},
    onFindRoute: () -> Unit = {},
) {
    val owner =
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
    val vm: MeViewModel =
        viewModel(
            viewModelStoreOwner = owner,
            extras =
                if (owner is HasDefaultViewModelProviderFactory) {
                    // Passing the owner's default extras lets its default factory build the view
                    // model as it would without explicit extras.
                    owner.defaultViewModelCreationExtras
                } else {
                    CreationExtras.Empty
                },
        )
    val membership = MembershipStore.membership
    val paid = MembershipStore.isPaid

    // Route stack, saved across config change/process death via stackSaver.
    val stack = rememberSaveable(saver = MeRoute.stackSaver) { mutableStateListOf<MeRoute>(MeRoute.Home) }
    // Saved UI state per route, keyed by saveKey. A route's slice is removed
    // once it leaves the stack (see pop).
    val holder = rememberSaveableStateHolder()

    // This handler only takes back presses above the root. At Home, back goes to an outer handler.
    WtBackHandler(stack.size > 1) { pop(stack, holder) }

    // When asked, open Membership (unless it is already on top), then report
    // the request as consumed.
    LaunchedEffect(autoOpenMembership) {
        if (autoOpenMembership) {
            // Skipping the push when Membership is already on top keeps a repeated request from
            // stacking a second Membership entry.
            if (stack.last() != MeRoute.Membership) push(stack, MeRoute.Membership)
            // This runs even when Membership was already on top, so the caller can always clear
            // its flag. The effect is keyed on the flag, so a later false-to-true change fires it
            // again.
            onAutoOpenConsumed()
        }
    }

    WtStackTransition(state = stack.last(), index = stack.size) { top ->
        // One SaveableStateProvider per entry, keyed by its saveKey so two
        // same-class routes don't share a slot.
        holder.SaveableStateProvider(top.saveKey) {
            MeNavContent(top, stack, onFindRoute, vm, holder, onOpenRide, membership, paid, onOpenClub, onOpenTrackRecord)
        }
    }
}

private fun push(stack: SnapshotStateList<MeRoute>, route: MeRoute) {
    stack.add(route)
}

private fun pop(stack: SnapshotStateList<MeRoute>, holder: SaveableStateHolder) {
    // The root entry is never popped, so the stack always holds at least one route and
    // stack.last() elsewhere cannot throw on an empty list.
    if (stack.size <= 1) return
    val popped = stack.removeAt(stack.lastIndex)
    // Only drop the popped route's saved slice once no remaining entry shares
    // its saveKey, so a remaining duplicate keeps its state.
    if (stack.none { it.saveKey == popped.saveKey }) holder.removeState(popped.saveKey)
}
