package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A footer slot of `RideDashCard` that forwards its modifier to [shootButton].
 */
internal class RideDashFooterContent(private val shootButton: @Composable (Modifier) -> Unit) {
    @Composable
    operator fun invoke(it: Modifier) {
        // The modifier passes through unchanged, so the caller sets size and placement.
        shootButton(it)
    }
}
