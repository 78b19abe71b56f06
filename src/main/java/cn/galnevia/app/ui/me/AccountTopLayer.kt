/*
 * Shows a full-screen dialog whenever the shared route stack is non-empty, sliding the layer in
 * and out and drawing the top route through a stack transition. Back requests and screen callbacks
 * change the stack only through topLayerPop and topLayerPush, and a SaveableStateHolder keeps each
 * route's saved state under its saveKey. The dialog stays composed until the exit animation ends,
 * so content must survive an already empty stack.
 */
package cn.galnevia.app.ui.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.ui.common.FullScreenDialogWindow
import cn.galnevia.app.ui.common.WtStackTransition
import cn.galnevia.app.ui.common.fullScreenDialogProperties
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun AccountTopLayer(stack: SnapshotStateList<TopRoute>) {
    val visibleState = remember { MutableTransitionState(false) }
    // The target follows the stack on every recomposition, while currentState stays true until the
    // slide-out animation has finished.
    visibleState.targetState = stack.isNotEmpty()
    // Keeps the last shown route so the exit animation still has content after the stack empties.
    val lastTop = remember { arrayOfNulls<TopRoute>(1) }
    stack.lastOrNull()?.let { lastTop[0] = it }

    // Leaves composition only when the stack is empty and the exit animation has completed.
    // Returning on an empty stack alone would drop the dialog before it could animate out.
    if (!visibleState.currentState && !visibleState.targetState) return
    val saveable = rememberSaveableStateHolder()
    // Remembered so the dismiss callback keeps one identity across recompositions.
    val pop = remember(stack, saveable) { { topLayerPop(stack, saveable) } }

    Dialog(onDismissRequest = pop, properties = fullScreenDialogProperties) {
        FullScreenDialogWindow()
        val enter = slideInVertically(tween(280)) { it } + fadeIn(tween(280))
        val exit = slideOutVertically(tween(220)) { it } + fadeOut(tween(220))
        AnimatedVisibility(
            visibleState = visibleState,
            enter = enter,
            exit = exit,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.bg)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .pointerInput(Unit) {},
                contentAlignment = Alignment.TopStart,
            ) {
                // While the exit animation runs the stack is already empty, so the cached route
                // keeps the page on screen.
                val shownRoute = stack.lastOrNull() ?: lastTop[0]
                if (shownRoute == null) return@Box
                WtStackTransition(
                    state = shownRoute,
                    index = stack.size.coerceAtLeast(1),
                ) { page ->
                    saveable.SaveableStateProvider(key = page.saveKey) {
                        when (page) {
                            TopRoute.AccountStatus -> {
                                val onBack = remember(stack, saveable) { { topLayerPop(stack, saveable) } }
                                val login = remember(stack) { { topLayerPush(stack, TopRoute.Login) } }
                                AccountStatusScreen(onBack = onBack, onLogin = login)
                            }

                            TopRoute.Login -> {
                                val onBack = remember(stack, saveable) { { topLayerPop(stack, saveable) } }
                                LoginScreen(onBack = onBack)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A dismiss that arrives while the layer is exiting finds an empty stack and does nothing.
 */
private fun topLayerPop(list: SnapshotStateList<TopRoute>, saveable: SaveableStateHolder) {
    if (list.isEmpty()) return
    val removed = list.removeAt(list.lastIndex)
    // Saved state is cleared only when no other copy of the route remains. Popping the top
    // AccountStatus from [AccountStatus, Login, AccountStatus] keeps its state for the lower copy.
    if (!list.contains(removed)) {
        saveable.removeState(removed.saveKey)
    }
}

// Does not push the same route twice on top of itself.
private fun topLayerPush(list: SnapshotStateList<TopRoute>, page: TopRoute) {
    // Only an adjacent duplicate is skipped, so [AccountStatus, Login, AccountStatus] can still be
    // built.
    if (list.lastOrNull() == page) return
    list.add(page)
}
