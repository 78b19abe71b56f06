/*
 * Loads and saves the user's push notification settings in coroutines, keeping the result in
 * Compose state that the screen reads. Loading sets a loading flag, clears any earlier error,
 * fetches the settings, and records a failure without touching settings already shown. Saving is
 * optimistic: the new value is shown at once and the save runs in the given scope. On failure the
 * snapshot taken before the change is restored and a failure flag is set.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.NotificationPrefs
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.apiFailure

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 在协程中加载通知设置 */
internal suspend fun startNotificationSettingsLoad(
    isFixture: Boolean,
    loggedIn: Boolean,
    loading: MutableState<Boolean>,
    failure: MutableState<ApiFailure?>,
    prefs: MutableState<NotificationPrefs?>,
) {
    // Passes every argument straight to loadNotificationSettings.
    loadNotificationSettings(isFixture, loggedIn, loading, failure, prefs)
}

/**
 * 读取推送设置:演示态与未登录时不请求;重试前先清掉上次的错误,失败时保留已显示的设置。
 */
internal suspend fun loadNotificationSettings(
    isFixture: Boolean,
    loggedIn: Boolean,
    loading: MutableState<Boolean>,
    failure: MutableState<ApiFailure?>,
    prefs: MutableState<NotificationPrefs?>,
) {
    // Neither the loading flag nor the error is touched here, so prefs keeps whatever value it
    // already had.
    if (isFixture || !loggedIn) return
    loading.value = true
    // Clears the error before the request, so a retry never shows the previous error.
    failure.value = null
    try {
        prefs.value = Api.service.notificationPrefs()
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it is rethrown here to stop cancellation from
        // being reported as a load failure.
        throw e
    } catch (e: Exception) {
        failure.value = apiFailure(e, "暂时读不到推送设置,请稍后重试")
    } finally {
        // Runs on success, failure and cancellation alike, so the loading flag never stays on.
        loading.value = false
    }
}

/**
 * 乐观保存:开关先翻转并立即提交;保存失败时整份设置回滚并提示。设置读到之前不做事。
 * [cannedSaveFails] 时不发请求,350ms 后按失败处理(演示回滚态)。
 */
internal fun applyNotificationPrefs(
    scope: CoroutineScope,
    prefsState: MutableState<NotificationPrefs?>,
    saveFailed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    cannedSaveFails: Boolean,
    next: NotificationPrefs,
) {
    // This snapshot is what a failed save restores; with no settings loaded yet, nothing changes,
    // not even the flags.
    val before = prefsState.value ?: return
    prefsState.value = next
    saveFailed.value = false
    saving.value = true
    scope.launch {
        // Takes the same rollback path as a real failure, but no request is made.
        if (cannedSaveFails) {
            delay(350)
            prefsState.value = before
            saveFailed.value = true
            saving.value = false
            Haptics.error()
            return@launch
        }
        try {
            // The server's reply replaces the optimistic value.
            prefsState.value = Api.service.setNotificationPrefs(next)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Restores the snapshot taken when this call began, which reverts the whole settings
            // object and not just the toggled field.
            prefsState.value = before
            saveFailed.value = true
            Haptics.error()
        } finally {
            saving.value = false
        }
    }
}
