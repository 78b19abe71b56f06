/*
 * DisposableEffect cleanup that calls WeChatLogin.leave on disposal only while the owner's
 * lifecycle is at least STARTED; a stopped or destroyed host skips it.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cn.galnevia.app.ui.share.WeChatLogin

/**
 * 登录页销毁清理: 若宿主仍处于 STARTED 及以上, 在此调用 [WeChatLogin.leave]。
 */
class WeChatLoginDispose(
    private val lifecycleOwner: LifecycleOwner,
) : DisposableEffectResult {
    override fun dispose() {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            WeChatLogin.leave()
        }
    }
}
