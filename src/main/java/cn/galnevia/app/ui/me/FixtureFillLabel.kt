/*
 * Supplies the "fill" label for a fixture button's RowScope content slot, colored with
 * AppColors.brand instead of the clear label's AppColors.sub.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

internal object FixtureFillLabel {
    @Composable
    @JvmStatic
    fun invoke(
        buttonScope: RowScope
    ) {
        Text(
            text = "灌入",
            color = AppColors.brand,
        )
    }
}
