/*
 * Verifies the SMS code with the server, sending the phone, code, nickname, invite and install
 * parameters and device details. It then stores the returned session in ProfileStore and runs
 * afterLogin before closing the page through onBack. Any exception clears the logging-in flag and
 * shows a message from apiFailure, which leaves the page open.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.DeviceId
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SmsVerifyBody
import cn.galnevia.app.diag.DiagLogin
import cn.galnevia.app.ui.common.apiFailure

/** 短信登录的校验与会话入账。 */
suspend fun smsLoginVerify(
    onBack: () -> Unit,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    inviteCodeState: MutableState<String>,
    context: Context,
    loggingInState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    try {
        // 经 [DiagLogin.track] 包装校验请求,登录方式为 SMS
        val user = DiagLogin.track(DiagLogin.Method.SMS) {
            Api.service.smsVerify(
                SmsVerifyBody(
                    phone = phoneState.value,
                    code = codeState.value,
                    nickname = ProfileStore.nickname,
                    inviteCode = inviteParam(inviteCodeState),
                    installId = installParam(),
                    deviceId = DeviceId.id,
                    platform = "android",
                    model = DeviceId.model,
                    appVersion = DeviceId.appVersion,
                ),
            )
        }
        // The stored login method is "phone", while the tracking label above uses the SMS method.
        ProfileStore.setSession(
            token = user.token,
            nickname = user.user.nickname,
            accountId = user.user.id,
            method = "phone",
            phone = phoneState.value,
            // 服务端未返回 hasPhone 时按已绑定手机处理
            hasPhone = user.user.hasPhone ?: true,
            phoneMasked = user.user.phoneMasked,
        )
        // afterLogin receives the server's inviteCodeRejected flag along with the invite field
        // state.
        afterLogin(context, inviteCodeState, user.inviteCodeRejected)
        // The flag is cleared only after session storage and afterLogin finish; an exception from
        // either lands in the catch and shows the error.
        loggingInState.value = false
        onBack()
    } catch (e: Exception) {
        loggingInState.value = false
        errorState.value = apiFailure(e, "登录失败,请重试").message
    }
}
