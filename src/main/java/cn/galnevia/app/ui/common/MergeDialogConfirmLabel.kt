/*
 * Supplies the content of a phone-merge dialog's confirm button: the ask's confirm text, drawn in
 * the danger color.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.PhoneMergeAsk
import cn.galnevia.app.ui.theme.AppColors

internal fun mergeDialogConfirmLabel(m: PhoneMergeAsk): @Composable RowScope.() -> Unit = {
    Text(text = m.confirm, color = AppColors.danger)
}
