package cn.galnevia.app.ui.tracks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import cn.galnevia.app.ui.common.WildSecondaryButton

/**
 * The "分享这一刻" share button in a footer slot of `RideDashCard`.
 *
 * Size and placement come from the caller's modifier; the height is [secondaryH].
 */
internal class RideDashShareButton(
    private val onShareMoment: () -> Unit,
    private val secondaryH: Dp,
) {
    @Composable
    operator fun invoke(it: Modifier) {
        // The caller's modifier is passed through unchanged; only the fixed label, the share icon
        // and the secondaryH height are set here, and onShareMoment runs directly on click.
        WildSecondaryButton(
            text = "分享这一刻",
            onClick = onShareMoment,
            modifier = it,
            height = secondaryH,
            icon = Icons.Filled.IosShare,
        )
    }
}
