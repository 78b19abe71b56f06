/*
 * Renders the consent notice body as one ink-coloured Text; being a composable function type, an
 * instance can stand in for any content lambda.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.ui.theme.AppColors

// Renders the full notice text.
internal class FullNoticeText(private val text: RallyConsentText) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text.text, fontSize = 15.sp, color = AppColors.ink, lineHeight = 24.sp)
    }
}
