/*
 * Submits a redeem code from a dialog and keeps its Compose state in step, using small helpers
 * that read or write MutableState values. submit needs the user to be logged in. It then launches
 * a coroutine that calls the redeem API. On success it merges the result into the cached
 * membership, shows a message, refreshes, waits and closes. On failure it either prompts for
 * login, treats an already-used code as success when membership turns out to be paid, or shows the
 * error. dismissUnlessBusy keeps the dialog open while busy is set.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RedeemBody
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.onboarding.PolicyDoc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

private fun readCode(state: MutableState<String>): String = state.value

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun setSuccess(state: MutableState<String>, v: String) {
    state.value = v
}

private fun setError(state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun setNeedLogin(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun readSuccess(state: MutableState<String>): String = state.value

private fun readNeedLogin(state: MutableState<Boolean>): Boolean = state.value

internal fun submit(
    enabled: Boolean,
    scope: CoroutineScope,
    needLogin: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    code: String,
    onDismiss: () -> Unit,
    success: MutableState<String>,
) {
    // When disabled, submit returns before any state is touched.
    if (!enabled) return
    if (!ProfileStore.isLoggedIn()) {
        setNeedLogin(needLogin, true)
        setError(error, "兑换码要绑定到账号上,请先登录")
        return
    }
    // Busy is set before launching, so dismissUnlessBusy ignores close requests while the call
    // runs; clearing needLogin hides a login prompt left by an earlier attempt.
    setBusy(busy, true)
    setError(error, null)
    setNeedLogin(needLogin, false)
    scope.launch {
        val resp = runCatching { Api.service.redeem(RedeemBody(code)) }
        // Busy clears before either branch runs, so during the 1400 ms wait below the dialog can
        // already be closed by hand.
        setBusy(busy, false)
        resp.onSuccess { body ->
            // 把兑换返回的权益直接套进会员缓存
            MembershipStore.update(body.asMembership(MembershipStore.membership))
            setSuccess(
                success,
                body.message.ifBlank { "兑换成功,权益已生效" }
            )
            // 刷新一次会员状态,然后自动关掉弹窗
            MembershipStore.refresh()
            // The wait keeps the success text on screen before onDismiss closes the dialog.
            delay(1400)
            onDismiss()
        }.onFailure { e ->
            val ex = e
            // 401:没登进去,弹登录引导而不是泛泛报错
            if (ex is HttpException && ex.code() == 401) {
                setNeedLogin(needLogin, true)
                setError(error, apiErrMsg(ex, "请先登录"))
                return@launch
            }
            val msg = apiErrMsg(ex, "兑换失败,请检查网络后重试")
            // 码已被用过时先刷新会员状态;若已是付费态,就当作兑换成功处理
            if (isRedeemAlreadyEffective(msg)) {
                MembershipStore.refresh()
                if (MembershipStore.isPaid()) {
                    setSuccess(success, "这张码已经生效了")
                    delay(1400)
                    onDismiss()
                    return@launch
                }
            }
            // Network failures land here with the fallback text, since apiErrMsg receives it as
            // the default.
            setError(error, msg)
        }
    }
}

internal fun dismissUnlessBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) {
        onDismiss()
    }
}

private fun setChannel(state: MutableState<PayChannel>, v: PayChannel) {
    state.value = v
}

private fun setText(state: MutableState<String>, v: String) {
    state.value = v
}

private fun setPolicy(state: MutableState<PolicyDoc>, v: PolicyDoc) {
    state.value = v
}

private fun setCode(state: MutableState<String>, v: String) {
    state.value = v
}
