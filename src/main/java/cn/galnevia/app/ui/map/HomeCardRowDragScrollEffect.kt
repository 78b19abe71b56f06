/*
 * Sets the shared userScrolling flag when a drag starts, so the settled effect below reports only
 * scrolls the user began.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

// 用户手指拖动时标记滚动从用户发起。
internal class HomeCardRowDragScrollEffect(
    private val userScrolling: MutableState<Boolean>,
) : suspend (Interaction) -> Unit {
    override suspend fun invoke(interaction: Interaction) {
        // Only a drag Start sets the flag; the settled effect clears it.
        if (interaction is DragInteraction.Start) userScrolling.value = true
    }
}
