/*
 * Places the heading chip in the bottom-end corner of a map Box: invoking the class inside a
 * BoxScope reads the passed-in bearing state and hands it, with the heading flags and toggle
 * callback, to HeadingKey.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HeadingChipInBox(
    private val headingUp: Boolean,
    private val headingToggleEpoch: Int,
    private val onToggleHeading: () -> Unit,
    private val headingChipPinned: Boolean,
    private val mapBearing: MutableFloatState,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // Reading floatValue here, during composition, makes this call recompose whenever the
        // bearing changes.
        val bearing = mapBearing.floatValue
        // Heading chip pinned to the bottom-end corner of the map box.
        val headingModifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 12.dp, bottom = 12.dp)
        HeadingKey(
            headingUp,
            bearing,
            headingToggleEpoch,
            onToggleHeading,
            headingModifier,
            headingChipPinned,
        )
    }
}
