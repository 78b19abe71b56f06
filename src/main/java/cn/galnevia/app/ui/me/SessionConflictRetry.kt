package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.ui.common.apiErrMsg

suspend fun sessionConflictRetry(
    state: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // Retry the probe write and report its outcome.
    val s = try {
        Api.service.debugProbeWrite()
        "原请求重试成功(200)"
    } catch (e: Exception) { "仍是失败:" + apiErrMsg(e, e.toString()) }
    state.value = s
    // Runs on both paths, because every Exception is caught and becomes the message.
    sending.value = false
}
