package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.ui.common.apiErrMsg
import kotlin.coroutines.cancellation.CancellationException

suspend fun sessionConflictRetry(
    state: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // Retry the probe write and report its outcome.
    val s = try {
        Api.service.debugProbeWrite()
        "原请求重试成功(200)"
    } catch (e: CancellationException) {
        sending.value = false
        throw e
    } catch (e: Exception) { "仍是失败:" + apiErrMsg(e, e.toString()) }
    state.value = s
    // Runs on both outcome paths; cancellation resets it above before propagating.
    sending.value = false
}
