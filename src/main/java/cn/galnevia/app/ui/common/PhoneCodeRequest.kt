/*
 * Posts the phone number currently held in state as a code request and returns the service's OK
 * result.
 */
package cn.galnevia.app.ui.common

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.OkResult
import cn.galnevia.app.data.PhoneCodeBody

/** 取绑定用验证码。 */
internal suspend fun phoneCodeRequest(phone: MutableState<String>): OkResult {
    val body: PhoneCodeBody = PhoneCodeBody(phone.value)
    return Api.service.phoneCode(body)
}
