/*
 * Draws the camera shoot button in one of two looks chosen by photoFull. In both looks a tap calls
 * take on the given TripCamera, and the tap does nothing when the camera is null.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.share.TripCamera

/**
 * photoFull changes only how the button looks, not what a tap does; secondaryH is passed to the
 * button as h in both branches.
 */
@Composable
internal fun ShootButton(
    m: Modifier,
    photoFull: Boolean,
    shootLabel: String,
    camera: TripCamera?,
    secondaryH: Float
) {
    if (photoFull) {
        // The button is shown disabled; a transparent overlay still takes the shot on click.
        Box(m, contentAlignment = Alignment.TopStart) {
            WildSecondaryButton(
                text = shootLabel, onClick = {}, enabled = false, icon = Icons.Filled.PhotoCamera, h = secondaryH
            )
            // Declared after the button, this overlay draws on top of it, and matchParentSize
            // makes it cover the button's whole area, so taps reach it; onClickLabel gives
            // accessibility services the same label as the button.
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(onClickLabel = shootLabel) { camera?.take() }
            )
        }
    } else {
        WildSecondaryButton(
            text = shootLabel,
            onClick = { camera?.take() },
            modifier = m,
            icon = Icons.Filled.PhotoCamera,
            h = secondaryH
        )
    }
}
