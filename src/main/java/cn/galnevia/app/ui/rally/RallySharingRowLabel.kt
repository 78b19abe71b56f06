/*
 * Renders a fixed-size semibold text label inside a Row and picks its colour from one enabled
 * flag.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

// Sharing row button label: brand colour when enabled, sub colour otherwise.
@Composable
internal fun RowScope.RallySharingRowLabel(keyEnabled: Boolean, label: String) {
    // The RowScope receiver limits calls to Row content, though no row-scoped modifier is used
    // here.
    Text(
        label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        color = if (keyEnabled) AppColors.brand else AppColors.sub,
    )
}
