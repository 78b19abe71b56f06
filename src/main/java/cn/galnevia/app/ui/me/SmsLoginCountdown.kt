/*
 * Sends an SMS login code for the entered phone, then runs a once-per-second countdown in shared
 * Compose state. On failure it clears the sending flag, shows an error message, and on a 429 with
 * a retry hint counts down from that hint instead.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.SmsSendBody
import cn.galnevia.app.diag.DiagLogin
import cn.galnevia.app.diag.DiagSMSClock
import cn.galnevia.app.ui.common.apiFailure
import kotlinx.coroutines.delay

/** 短信登录的发送验证码与 60s 倒计时。 */
suspend fun smsLoginCountdown(
    phoneState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    countdownState: MutableIntState,
    errorState: MutableState<String>,
) {
    try {
        // 经 [DiagLogin.trackSend] 发送验证码,用途为 [DiagSMSClock.Purpose.LOGIN]
        DiagLogin.trackSend(DiagSMSClock.Purpose.LOGIN) { Api.service.smsSend(SmsSendBody(phoneState.value)) }
        // Both the success and the failure path clear the sending flag before any countdown
        // starts.
        sendingState.value = false
        countdownState.intValue = 60
        while (countdownState.intValue > 0) {
            delay(1000)
            countdownState.intValue -= 1
        }
    } catch (e: Exception) {
        sendingState.value = false
        // 429: 用服务端返回的剩余秒数继续倒计时
        val api = apiFailure(e, "发送失败,请稍后再试")
        errorState.value = api.message
        val retryAfter = api.retryAfterS
        // The countdown runs only when the status is 429 and retryAfterS is present; other
        // failures leave the countdown value unchanged.
        if (api.status == 429 && retryAfter != null) {
            countdownState.intValue = retryAfter
            while (countdownState.intValue > 0) {
                delay(1000)
                countdownState.intValue -= 1
            }
        }
    }
}
