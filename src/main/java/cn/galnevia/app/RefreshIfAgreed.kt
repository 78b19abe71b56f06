/*
 * Refreshes remote configuration only once agreement is given, and notifies the updater only when
 * that refresh reports success.
 */
package cn.galnevia.app

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RemoteConfigRetry

internal suspend fun MainActivity.refreshIfAgreed(
    netRecoveries: Int,
    agreed: MutableState<Boolean>,
) {
    // A false value skips the retry check and all network work.
    if (!agreed.value) return
    // 由 RemoteConfigRetry 按是否已有配置、是否发生过联网恢复决定是否重拉。
    if (RemoteConfigRetry.shouldRefresh(
            RemoteConfig.hasConfig,
            netRecoveries > 0,
        )
    ) {
        val ok = RemoteConfig.refresh()
        // A failed refresh leaves the updater un-notified.
        if (ok) AppUpdater.onConfigReady(this)
    }
}
