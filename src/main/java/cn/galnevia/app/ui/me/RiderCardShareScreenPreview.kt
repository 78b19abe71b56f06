/*
 * Returns a composable that draws the share card, reading options.value when it runs so state
 * changes recompose it.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun riderCardShareScreenPreview(
    model: RiderCardModel,
    options: MutableState<RiderShareOptions>,
): @Composable () -> Unit = {
    RiderShareCard(model, options.value)
}
