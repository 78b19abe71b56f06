/*
 * Supplies the create-club screen's submit routine, a keyboard-dismiss helper and the discard
 * dialog's button labels. The submit routine reads and writes the MutableState holders that the
 * screen owns, so the error line, the busy flag, the last attempt and the member prompt all update
 * the screen when it next recomposes. It validates the form and uploads any chosen badge image. It
 * then builds a ClubCreateBody, reuses or creates an idempotency key and calls the create API. A
 * failure leads to login, to the member prompt or to the form's error line.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.ClubCreateBody
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubFormRules
import cn.galnevia.app.data.ClubMemberRule
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/** 收起键盘并清掉焦点(打开选图、城市选择前)。 */
internal fun clubCreateScreenDismissKeyboard(focusManager: FocusManager, keyboard: SoftwareKeyboardController?) {
    // The controller can be null, and then only focus is cleared.
    keyboard?.hide()
    focusManager.clearFocus()
}

/** 创建页放弃确认框的按钮文字。 */
internal object ClubManageScreensSingletons {
    /**
     * Because these are object properties, each label lambda is built once and the same instance
     * is handed out on every use.
     */
    val confirmDiscardLabel: @Composable RowScope.() -> Unit = { Text("放弃", color = AppColors.danger) }
    val cancelDiscardLabel: @Composable RowScope.() -> Unit = { Text("继续编辑") }
}

/**
 * 提交创建:校验名称与简介,上传选中的徽章图(或用预设),同一份内容重试沿用同一个幂等键。
 * 需要会员时打开会员引导,没登录去登录,其他失败写进 [error]。
 */
internal suspend fun clubCreateScreenSubmit(
    scope: CoroutineScope,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    name: MutableState<String>,
    error: MutableState<String?>,
    intro: MutableState<String>,
    city: MutableState<ClubCity?>,
    slot: MutableState<ImageUploadSlot?>,
    presetPick: MutableState<Int?>,
    lastAttempt: MutableState<Pair<ClubCreateBody, String?>?>,
    submitting: MutableState<Boolean>,
    onCreated: (ClubDetail) -> Unit,
    onNeedLogin: () -> Unit,
    memberAsk: MutableState<Boolean>,
) {
    // Re-entry guard: a second call that starts while a submit is in flight returns at once,
    // without touching the error or the keyboard.
    if (submitting.value) return
    clubCreateScreenDismissKeyboard(focusManager, keyboard)
    val c = city.value
    // The checks run in order and the first message wins: name, then intro, then city. For
    // example, an invalid name with no city selected shows only the name message.
    val invalid = ClubFormRules.nameError(name.value) ?: ClubFormRules.introError(intro.value)
        ?: if (c == null) "请选择所在城市" else null
    if (invalid != null) { error.value = invalid; return }
    error.value = null
    // The busy flag is set before any suspending work, and the finally block clears it on every
    // exit path.
    submitting.value = true
    try {
        // The return inside the inline let leaves the whole function when the upload yields null,
        // so nothing is created; the finally still clears submitting. With no slot, badge is null
        // and a preset may be sent instead.
        val badge = slot.value?.let { it.upload(onNeedLogin) ?: return }
        // Name and intro are trimmed only here, after validation ran on the raw text. The !!
        // cannot fail, because a null city already returned as a validation error. A preset index
        // is sent only when there is no uploaded badge.
        val body = ClubCreateBody(
            name = name.value.trim(),
            intro = intro.value.trim(),
            cityRegionId = c!!.regionId,
            badgeAssetId = badge?.id,
            badgePreset = if (badge == null) presetPick.value else null,
        )
        // A retry of the same content keeps its key, so the server creates the club once.
        val key = lastAttempt.value?.takeIf { it.first == body }?.second ?: UUID.randomUUID().toString()
        // Example: the first try creates key K and stores (body, K). If it fails and the user taps
        // again without changes, the equal body reuses K. If the name is edited first, the body
        // differs and a fresh UUID is made.
        lastAttempt.value = body to key
        // onCreated runs only when the call returns. The stored attempt is kept after a failure,
        // so that an unchanged retry can match it.
        onCreated(ClubBackend.api.create(body, key))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends instead of showing an error message.
        throw e
    } catch (e: Exception) {
        val f = apiFailure(e, "创建失败,请稍后再试")
        when {
            // Login errors are checked first, then the member rule on status and code. Any other
            // failure becomes the form's error line.
            f.kind == ErrorKind.NEVER_LOGGED_IN || f.kind == ErrorKind.LOGIN_EXPIRED -> onNeedLogin()
            ClubMemberRule.required(f.status, f.code) -> memberAsk.value = true
            else -> error.value = f.message
        }
    } finally {
        submitting.value = false
    }
}
