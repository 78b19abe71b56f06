/*
 * Sends a phone-bind request built from the current phone and code state values and returns the
 * service's profile result.
 */
package cn.galnevia.app.ui.common

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneBindBody
import cn.galnevia.app.data.ProfileResult

internal suspend fun phoneBindRequest(phone: MutableState<String>, code: MutableState<String>): ProfileResult {
    val body: PhoneBindBody = PhoneBindBody(phone.value, code.value, true)
    return Api.service.phoneBind(body)
}
