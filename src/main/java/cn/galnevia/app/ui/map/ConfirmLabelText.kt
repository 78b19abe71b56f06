package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

/**
 * Label of the location rationale dialog's confirm button, in the brand colour. The row scope
 * stays implicit (unused).
 */
internal fun ConfirmLabelText(confirmLabel: String): @Composable RowScope.() -> Unit = {
    Text(confirmLabel, color = AppColors.brand)
}
