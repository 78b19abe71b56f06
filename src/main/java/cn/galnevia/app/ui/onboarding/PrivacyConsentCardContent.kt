/*
 * Renders the portrait privacy-consent card. The internal function passes its arguments into a
 * private holder class and immediately calls Content. Content lays out one centered column: an
 * icon (36dp in update mode, 44dp otherwise), a title, a subtitle, the caller's body, and two
 * buttons. Agreeing calls onAgree directly, while declining only sets the shared MutableState, so
 * the state's owner decides what follows.
 */
package cn.galnevia.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
 * Keeps no state of its own apart from the passed-in MutableState, and a fresh instance is built
 * on every recomposition of the portrait function.
 */
private class PrivacyConsentCardContent(
    private val maxCardHeight: Dp, private val isUpdate: Boolean, private val icon: ImageVector,
    private val title: String, private val subtitle: String, private val body: @Composable ColumnScope.() -> Unit,
    private val onAgree: () -> Unit, private val showDecline: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // heightIn caps only the maximum, so a short body lets the card shrink. Padding comes
        // after the cap, so the content gets the cap minus 40dp; for example, 500dp leaves 460dp.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxCardHeight).padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 图标
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (isUpdate) 36.dp else 44.dp), tint = AppColors.brand)
            Text(title, color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            Text(subtitle, color = AppColors.sub, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 2.dp))

            // 内容区（由调用方传入）
            body()

            // 按钮区
            WildPrimaryButton("同意并继续", onClick = onAgree, modifier = Modifier.padding(top = 10.dp))
            // Only sets the caller-owned flag to true; nothing in this file resets it to false.
            TextButton(onClick = { showDecline.value = true }, modifier = Modifier.padding(top = 2.dp)) {
                Text("不同意", color = AppColors.sub, fontSize = 13.sp)
            }
        }
    }
}

/** 竖屏:卡片高度上限为 [cardHeight],内容见 [PrivacyConsentCardContent]。 */
@Composable
internal fun PrivacyConsentPortraitContent(
    cardHeight: Dp, isUpdate: Boolean, headerIcon: ImageVector, title: String, subtitle: String,
    body: @Composable ColumnScope.() -> Unit, onAgree: () -> Unit, showDeclineState: MutableState<Boolean>,
) {
    // Arguments are positional, so their order must match the constructor's parameter order.
    PrivacyConsentCardContent(cardHeight, isUpdate, headerIcon, title, subtitle, body, onAgree, showDeclineState).Content()
}
