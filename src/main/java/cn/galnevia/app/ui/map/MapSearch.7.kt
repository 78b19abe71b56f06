/*
 * Draws a full-width header that shows a back control only when a callback is supplied, so passing
 * null leaves just the title.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

// Title bar of the map search panel: an optional text button at the start
// and the centred title text.

@Composable
fun PanelTitleBar(title: String, onBack: (() -> Unit)?) {
    // Both children share one Box, so the title is centred across the full width and the button
    // does not push it aside.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (onBack != null) {
            // CenterStart overrides the Box's TopStart default for this child, and a tap calls
            // onBack directly.
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Text("<", color = AppColors.muted, fontSize = 28.sp)
            }
        }
        // Drawn after the button, so the title is painted above it wherever the two overlap.
        Text(
            text = title,
            color = AppColors.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}
