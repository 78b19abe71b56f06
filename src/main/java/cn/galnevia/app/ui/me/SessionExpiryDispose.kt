/*
 * DisposableEffect cleanup that calls SessionExpiry.loginPageGone when the effect is disposed.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.data.SessionExpiry

/**
 * 离开登录页时通知 [SessionExpiry]。
 */
class SessionExpiryDispose : DisposableEffectResult {
    override fun dispose() = SessionExpiry.loginPageGone()
}
