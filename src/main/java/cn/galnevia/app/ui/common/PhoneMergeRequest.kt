/*
 * Confirms an account merge by sending only the ask's token, and returns the profile the service
 * gives back.
 */
package cn.galnevia.app.ui.common

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneMergeAsk
import cn.galnevia.app.data.PhoneMergeBody
import cn.galnevia.app.data.ProfileResult

/** 确认合并：用询问中的 token 请求合并。 */
internal suspend fun phoneMergeRequest(ask: PhoneMergeAsk): ProfileResult {
    val body: PhoneMergeBody = PhoneMergeBody(ask.token)
    return Api.service.phoneMerge(body)
}
