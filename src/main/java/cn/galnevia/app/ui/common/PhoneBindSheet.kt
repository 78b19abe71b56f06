/*
 * Shows a bottom sheet that asks the signed-in user to bind a phone number with an SMS code while
 * PhoneGate holds a pending request, and resolves that request with true or false. PhoneBindHost
 * renders the sheet only when a request is pending and the screen is at least STARTED, and it keys
 * the sheet on the request so every request starts with fresh state. The sheet's sendCode, bind
 * and confirmMerge each launch a coroutine. Each one checks the session token captured at first
 * composition before acting on its result, and maps failures through apiFailure codes. Most exits
 * go through leaveSheet, which hides the sheet before calling back. When the number belongs to
 * another account, a merge can be confirmed in PhoneMergeDialog.
 */
package cn.galnevia.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.PhoneMerge
import cn.galnevia.app.data.PhoneMergeAsk
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.diag.DiagBindPhone
import cn.galnevia.app.diag.DiagLogin
import cn.galnevia.app.diag.DiagOutcome
import cn.galnevia.app.diag.DiagSMSClock
import cn.galnevia.app.diag.DiagStage
import cn.galnevia.app.ui.theme.AppColors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 可关闭的手机号绑定:手机号 + 短信验证码。
 *
 *  - 绑定成功 → PhoneGate.resolve(true)
 *  - 关闭 → PhoneGate.resolve(false)
 *  - "去用手机号登录" → 登出后去登录页
 */
@Composable
fun PhoneBindHost(onGoPhoneLogin: () -> Unit) {
    // With no pending request nothing is composed, and any sheet from an earlier request leaves
    // composition.
    val pending = PhoneGate.pending ?: return
    // 生命周期低于 STARTED 时不展示 sheet。
    val life by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    if (!life.isAtLeast(Lifecycle.State.STARTED)) return
    // A new pending value throws away all remembered state (phone, code, countdown, leaving,
    // sendTokenAtStart), so a second request never inherits the first one's leaving = true or its
    // error.
    key(pending) {
        PhoneBindSheet(
            onBound = { PhoneGate.resolve(true) },
            onClose = { PhoneGate.resolve(false) },
            onGoPhoneLogin = {
                // 先结束当前请求,再登出并跳转登录页。
                PhoneGate.resolve(false)
                ProfileStore.logout()
                onGoPhoneLogin()
            },
        )
    }
}

/**
 * 底部抽屉:手机号 + 验证码 + 「绑定」。
 */
@Composable
private fun PhoneBindSheet(
    onBound: () -> Unit,
    onClose: () -> Unit,
    onGoPhoneLogin: () -> Unit,
) {
    // Skipping the partial state means the sheet opens fully and hide() goes straight to hidden.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Phone, code, countdown and sending are kept as State holders besides their delegated vars,
    // because the holders themselves are passed to phoneCodeRequest, phoneBindRequest and
    // countdownButtonText.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var binding by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var canChangePhone by remember { mutableStateOf(false) }
    // 为 true 时 sheet 正在收起,期间不再处理新的离开请求。
    var leaving by remember { mutableStateOf(false) }
    var mergeAsk by remember { mutableStateOf<PhoneMergeAsk?>(null) }
    // Captured once per key. After any request, a different current token means the user logged
    // out or switched accounts meanwhile, so the result is ignored and the sheet closes through
    // onClose.
    val sendTokenAtStart = remember { ProfileStore.sessionToken }

    // 先收起 sheet,收起结束后再回调。
    fun leaveSheet(onDone: () -> Unit) {
        // leaving is never reset within one key, so at most one exit callback runs even if a
        // success and a back press race.
        if (leaving) return
        leaving = true
        // invokeOnCompletion also fires when hide() is cancelled, so onDone still runs if the
        // scope goes away mid-animation.
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDone() }
    }

    // Counts down in steps of about one second. A call with 60 keeps the send button disabled
    // until countdown reaches 0.
    fun countdownFrom(seconds: Int) {
        scope.launch {
            countdown = seconds
            while (countdown > 0) { delay(1000); countdown-- }
        }
    }

    fun sendCode() {
        // Same rule as the button's enabled flag: 11 digits with a leading "1", and no send in
        // flight or running countdown.
        if (phone.length != 11 || !phone.startsWith("1") || sending || countdown > 0) return
        sending = true; error = null; canChangePhone = false
        scope.launch {
            try {
                DiagLogin.trackSend(DiagSMSClock.Purpose.BIND) {
                    phoneCodeRequest(phoneState).ok
                }
                // Reaching here means the tracked request did not throw, so a fresh 60 s cooldown
                // starts.
                sending = false; countdownFrom(60)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sending = false
                if (sendTokenAtStart != ProfileStore.sessionToken) { leaveSheet(onClose); return@launch }
                val f = apiFailure(e, "发送失败,请稍后再试")
                // The server says a phone is already bound, so it counts as success with no masked
                // number known.
                if (f.code == "phone_already_bound") {
                    ProfileStore.markPhoneBound(null); leaveSheet(onBound); return@launch
                }
                error = f.message
                val wait = f.retryAfterS
                // Only a 429 that carries retryAfterS starts a cooldown, e.g. 30 disables sending
                // for 30 s. Other failures allow an immediate resend.
                if (f.status == 429 && wait != null) countdownFrom(wait)
            }
        }
    }
    fun bind() {
        if (phone.length != 11 || !phone.startsWith("1") || code.length != 6 || binding || leaving) return
        binding = true; error = null; canChangePhone = false
        scope.launch {
            try {
                // track(false) here and track(true) in confirmMerge tell the tracker whether this
                // is a plain bind or a merge.
                val res = DiagBindPhone.track(false) { phoneBindRequest(phoneState, codeState) }
                if (sendTokenAtStart != ProfileStore.sessionToken) {
                    leaveSheet(onClose)
                    return@launch
                }
                // 优先取后端返回的 masked,没有则本地拼一个。
                val masked = res.user.phoneMasked ?: (phone.take(3) + "****" + phone.takeLast(4))
                ProfileStore.markPhoneBound(masked)
                leaveSheet(onBound)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding = false
                if (sendTokenAtStart != ProfileStore.sessionToken) {
                    leaveSheet(onClose)
                    return@launch
                }
                val f = apiFailure(e, "绑定失败,请稍后再试")
                when (f.code) {
                    // 已绑定 → 按成功处理
                    "phone_already_bound" -> {
                        ProfileStore.markPhoneBound(null); leaveSheet(onBound)
                    }
                    // 号码已被占用:能合并则弹窗询问
                    "phone_taken" -> {
                        // PhoneMerge.ask reads the raw error body. A null result means no merge is
                        // offered, so the message is shown along with the phone-login entry.
                        val ask = PhoneMerge.ask(f.raw)
                        if (ask != null) mergeAsk = ask else { error = f.message; canChangePhone = true }
                    }
                    else -> error = f.message
                }
            }
        }
    }

    /**
     * 合并成功后:标记已绑定、刷新会员,然后收起 sheet。
     */
    fun mergeDone(phoneMasked: String?) {
        ProfileStore.markPhoneBound(phoneMasked)
        // Not awaited, so the sheet starts hiding right away.
        MembershipStore.refreshDetached()
        leaveSheet(onBound)
    }

    /**
     * 确认合并。失败且需要核实时先查 /me:已有手机号则按成功处理,否则报错。
     */
    fun confirmMerge(ask: PhoneMergeAsk) {
        // binding is not cleared on success; the leaving flag set by mergeDone keeps the controls
        // disabled instead.
        if (binding || leaving) return
        binding = true; error = null; canChangePhone = false
        scope.launch {
            try {
                val res = DiagBindPhone.track(true) { phoneMergeRequest(ask) }
                if (sendTokenAtStart != ProfileStore.sessionToken) {
                    leaveSheet(onClose)
                    return@launch
                }
                val masked = res.user.phoneMasked ?: (phone.take(3) + "****" + phone.takeLast(4))
                mergeDone(masked)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (sendTokenAtStart != ProfileStore.sessionToken) {
                    binding = false
                    leaveSheet(onClose)
                    return@launch
                }
                val f = apiFailure(e, "绑定失败,请稍后再试")
                // 结果不明 → 查 /me,hasPhone 为 true 视为合并成功
                if (PhoneMerge.needsMeCheck(f.code)) {
                    // A failed /me call becomes null, which is treated as not bound, so the
                    // original error message is shown.
                    val me = try {
                        Api.service.me()
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (ex: Exception) {
                        null
                    }
                    binding = false
                    DiagBindPhone.afterMeCheck(me?.user?.hasPhone == true).record(DiagStage.BIND_PHONE)
                    // phoneMasked from /me may be null, which markPhoneBound also receives in the
                    // already-bound paths.
                    if (me?.user?.hasPhone == true) { mergeDone(me.user.phoneMasked); return@launch }
                    error = f.message
                } else {
                    binding = false
                    error = f.message
                    // A merge can still end in phone_taken, and then the user is offered phone
                    // login instead.
                    if (f.code == "phone_taken") canChangePhone = true
                }
            }
        }
    }

    // Both buttons clear mergeAsk first, so the dialog closes before the merge request starts.
    mergeAsk?.let { ask ->
        PhoneMergeDialog(
            m = ask,
            onDismiss = { mergeAsk = null },
            onConfirm = { mergeAsk = null; confirmMerge(ask) },
        )
    }

    // Swipe-down or scrim tap arrives while the sheet is already going away, so onClose is called
    // directly without hide(). Back presses are not dismissals here: they are routed to
    // BackHandler and leaveSheet.
    ModalBottomSheet(
        onDismissRequest = { if (!leaving) { leaving = true; onClose() } },
        sheetState = sheetState,
        containerColor = AppColors.card,
        properties = androidx.compose.material3.ModalBottomSheetProperties(
            shouldDismissOnBackPress = false,
        ),
    ) {
        // 返回键:先收起 sheet 再关闭。
        BackHandler(enabled = true) { leaveSheet(onClose) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("绑定手机号", color = AppColors.ink, style = WtType.title)
            Text(
                "根据国家规定,发布内容前需绑定手机号",
                color = AppColors.sub,
                style = WtType.sub,
            )

            // Non-digits are dropped and input is capped at 11, e.g. pasting "138 1234-5678"
            // yields "13812345678". A real change clears a phone_taken message, since it no longer
            // applies to the new number.
            OutlinedTextField(
                value = phone,
                onValueChange = { v ->
                    val digits = v.filter { it.isDigit() }.take(11)
                    if (digits != phone) { phone = digits; if (canChangePhone) { canChangePhone = false; error = null } }
                },
                label = { Text("手机号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keeps digits only, at most 6, which is the length bind() requires.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                    label = { Text("验证码") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Mirrors sendCode's guard and also stays off while the sheet is leaving.
                OutlinedButton(
                    onClick = { sendCode() },
                    enabled = phone.length == 11 && phone.startsWith("1") && countdown == 0 && !sending && !leaving,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.height(56.dp).width(116.dp),
                    content = countdownButtonText(countdownState, sendingState),
                )
            }

            // 错误区固定 36dp 高,最多两行。
            Box(
                modifier = Modifier.fillMaxWidth().height(36.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The box keeps its 36dp height when empty, so the bind button does not move when
                // an error appears.
                if (error != null) {
                    Text(
                        error!!,
                        color = AppColors.danger,
                        style = WtType.sub,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Mirrors bind()'s guard, so a tap can only start a request that bind() will accept.
            WildPrimaryButton(
                text = if (binding) "绑定中…" else "绑定",
                onClick = { bind() },
                enabled = phone.length == 11 && phone.startsWith("1") && code.length == 6 && !binding && !leaving,
                modifier = Modifier.fillMaxWidth(),
            )

            // 号码已被占用时提供改用手机号登录的入口。
            Box(modifier = Modifier.fillMaxWidth().height(52.dp)) {
                // canChangePhone is set only by a phone_taken failure without a merge offer, and
                // cleared by any new request or phone edit.
                if (canChangePhone) {
                    // Goes through leaveSheet, so the host's resolve, logout and navigation run
                    // only after the sheet has hidden.
                    WildSecondaryButton("去用手机号登录", onClick = { leaveSheet(onGoPhoneLogin) })
                }
            }
        }
    }
}

/**
 * 手机号合并确认弹窗。
 */
@Composable
fun PhoneMergeDialog(
    m: PhoneMergeAsk,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A tap outside and the keep-old-number button both call onDismiss, which leaves the merge
    // unconfirmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(m.title, color = AppColors.ink, style = WtType.title) },
        text = { Text(m.body, color = AppColors.sub, style = WtType.sub) },
        confirmButton = {
            TextButton(onClick = onConfirm, content = mergeDialogConfirmLabel(m))
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("先保留旧号") }
        },
        containerColor = AppColors.card,
    )
}

/** 用假数据展示合并弹窗。 */
@Composable
fun PhoneMergeFixture() {
    // Builds the dialog from a fixed phone_taken error body. If PhoneMerge.ask returns null for
    // it, only the empty background is shown.
    Box(modifier = Modifier.fillMaxSize().background(AppColors.bg), contentAlignment = Alignment.TopStart) {
        val ask = PhoneMerge.ask(
            "{\"code\":\"phone_taken\",\"error\":\"x\",\"mergeToken\":\"stub\"}",
        )
        if (ask != null) PhoneMergeDialog(m = ask, onDismiss = {}, onConfirm = {})
    }
}
