/*
 * Lays out the privacy consent card for landscape as two columns in one row. The left column, 40%
 * of the width, holds the icon, title, subtitle, the agree button and the decline text button. The
 * right column, 60%, holds the caller's body. Agreeing calls onAgree; declining only flips
 * showDeclineState, which the caller owns and reads.
 */
package cn.galnevia.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors

/**
 * 横屏:左栏图标、标题与两个按钮,右栏为可滚动正文;整体高度不超过 [maxHeight]。
 */
@Composable
internal fun PrivacyConsentLandscapeContent(
    maxHeight: Dp, subtitle: String, body: @Composable ColumnScope.() -> Unit, headerIcon: ImageVector,
    title: String, onAgree: () -> Unit, showDeclineState: MutableState<Boolean>,
) {
    // The height is capped at maxHeight, so a short landscape screen does not push the buttons
    // off-screen. Any scrolling of long body text is left to the body content.
    Row(
        Modifier.fillMaxWidth().heightIn(max = maxHeight).padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The weights 0.4 and 0.6 split the width left over after the 20 dp spacing, not the full
        // row width.
        Column(Modifier.weight(0.4f), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(headerIcon, contentDescription = null, modifier = Modifier.size(36.dp), tint = AppColors.brand)
            Text(title, color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            Text(subtitle, color = AppColors.sub, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 2.dp))
            // The agree button sits in the fixed left column, so it stays visible however long the
            // body text is.
            WildPrimaryButton("同意并继续", onClick = onAgree, modifier = Modifier.padding(top = 16.dp))
            // Like the portrait card, declining only asks the screen to show its confirm dialog.
            TextButton(onClick = { showDeclineState.value = true }, modifier = Modifier.padding(top = 2.dp),
                content = ComposableSingletons.disagreeLabel)
        }
        // body runs with this Column as its ColumnScope receiver, so it can use column modifiers
        // such as weight.
        Column(Modifier.weight(0.6f)) { body() }
    }
}
