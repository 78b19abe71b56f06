/*
 * Shows three push category switches, each bound to one boolean field of NotificationPrefs. Each
 * switch copies the prefs passed in, replaces its own field and hands the copy to
 * applyNotificationPrefs, which shows it at once and saves it. All three switches share one
 * enabled flag and the same state holders.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.NotificationPrefs

import kotlinx.coroutines.CoroutineScope

/** 三组分类推送开关,每次切换都以修改后的副本保存 */
@Composable
internal fun ColumnScope.NotificationSettingsToggles(
    prefs: NotificationPrefs,
    enabled: Boolean,
    scope: CoroutineScope,
    cannedSaveFails: Boolean,
    prefsState: MutableState<NotificationPrefs?>,
    saveFailedState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    // The copy is built from the prefs parameter, not prefsState, so the other two fields keep the
    // values this composition received.
    PrefToggle(
        title = "社区互动",
        desc = "有人复刻、打卡、评论你的路线,或想去你发起的约伴",
        checked = prefs.social,
        enabled = enabled,
        onCheckedChange = {
            applyNotificationPrefs(scope, prefsState, saveFailedState, savingState, cannedSaveFails, prefs.copy(social = it))
        },
    )
    Divider()
    // Controls the rally field only; social and account are copied unchanged from prefs.
    PrefToggle(
        title = "约伴与集结",
        desc = "队伍出发、队友求助、成员变动、终点与发起人变更",
        checked = prefs.rally,
        enabled = enabled,
        onCheckedChange = {
            applyNotificationPrefs(scope, prefsState, saveFailedState, savingState, cannedSaveFails, prefs.copy(rally = it))
        },
    )
    Divider()
    // Controls the account field only; on a failed save, all three fields revert together.
    PrefToggle(
        title = "审核与账号",
        desc = "路线与评论的审核结果,以及账号相关通知",
        checked = prefs.account,
        enabled = enabled,
        onCheckedChange = {
            applyNotificationPrefs(scope, prefsState, saveFailedState, savingState, cannedSaveFails, prefs.copy(account = it))
        },
    )
}
