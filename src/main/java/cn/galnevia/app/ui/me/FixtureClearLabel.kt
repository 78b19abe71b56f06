/*
 * Supplies the "clear" label, colored with AppColors.sub, for a fixture button's RowScope content
 * slot.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

internal object FixtureClearLabel {
    @Composable
    @JvmStatic
    fun invoke(
        buttonScope: RowScope
    ) {
        Text(
            text = "清空",
            color = AppColors.sub,
        )
    }
}
