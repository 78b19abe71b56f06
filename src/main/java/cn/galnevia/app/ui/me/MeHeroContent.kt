/*
 * Wraps the rider card hero, routing header and avatar taps by login state; the caller's modifier
 * arrives as the hero's spotlight.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Composable 函数（MeHeroContent），用于界面 UI 渲染。
@Composable
internal fun MeHeroContent(
    cardWidth: Dp,
    modifier: Modifier,
    model: RiderCardModel,
    onShareCard: () -> Unit,
    loggedIn: Boolean,
    onProfile: () -> Unit,
    onLogin: () -> Unit,
    showTagPicker: MutableState<Boolean>,
    onNotifications: () -> Unit,
    onSettings: () -> Unit
) {
    // When logged out, the header and avatar both call onLogin. When logged in, the header opens
    // the profile and the avatar sets showTagPicker to true. Banner edit always opens the profile.
    RiderCardHero(
        stats = model,
        cardWidth = cardWidth,
        spotlight = modifier,
        onShare = onShareCard,
        onHeaderClick = if (loggedIn) onProfile else onLogin,
        onBannerEdit = onProfile,
        onAvatarClick = { if (loggedIn) showTagPicker.value = true else onLogin() },
        onNotifications = onNotifications,
        onSettings = onSettings
    )
}
