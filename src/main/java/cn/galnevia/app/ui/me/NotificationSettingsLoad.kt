package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.NotificationPrefs
import cn.galnevia.app.ui.common.ApiFailure

/** 在协程中加载通知设置 */
private suspend fun startNotificationSettingsLoad(
    isFixture: Boolean,
    loggedIn: Boolean,
    loading: MutableState<Boolean>,
    failure: MutableState<ApiFailure?>,
    prefs: MutableState<NotificationPrefs>,
) {
    // Passes every argument through unchanged, with no extra logic around the load.
    loadNotificationSettings(isFixture, loggedIn, loading, failure, prefs)
}
