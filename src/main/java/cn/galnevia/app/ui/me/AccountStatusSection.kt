/*
 * Renders the account-status part of the "me" screen: a status card, an appeal form shown only
 * while the account is banned, the list of login devices, and a "log out other devices" row with
 * its confirm dialog. rememberAccountStatusState builds one AccountStatusState and drives its
 * reloads from LaunchedEffects keyed on the session token and on SessionGate.sessionsEpoch, and it
 * copies the appeal draft into saveable state. The composables below read that state's fields and
 * call its methods (retry, retrySessions, submitAppeal, logoutOthers). statusCardState reduces the
 * banned flag and the read result to one of four card modes.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.ui.common.ClearFocusWhenImeHides
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.delay

/** 申诉正文长度上限。 */
private const val APPEAL_MAX = 1000

/**
 * 卡片状态:被停用时总是「已停用」,否则按读取状态区分读取中 / 查询失败 / 正常。纯函数。
 */
internal fun statusCardState(banned: Boolean, read: StatusRead): StatusCardState = when {
    // banned is tested first, so it wins over any read result. For example, banned=true with a
    // Failed read still gives BANNED, and the card never shows the retry link for a banned
    // account.
    banned -> StatusCardState.BANNED
    read is StatusRead.Checking -> StatusCardState.CHECKING
    read is StatusRead.Failed -> StatusCardState.FAILED
    else -> StatusCardState.NORMAL
}

/**
 * 创建并记住账号状态:会话令牌变化时整体重读,会话纪元变化时重读登录设备,申诉草稿随 rememberSaveable 保存。
 */
@Composable
internal fun rememberAccountStatusState(initialResult: SessionsResult? = null, initialFetching: Boolean = false): AccountStatusState {
    // The scope is cancelled when this call leaves the composition. It is handed to the state
    // object.
    val scope = rememberCoroutineScope()
    // The value read here is a key of the reload effect below, so a different token cancels and
    // restarts that effect, which runs state.reload() again.
    val accountDataEpoch = ProfileStore.sessionToken
    // The draft survives configuration changes through rememberSaveable. It seeds the state only
    // when the remember block below creates a new state. Later edits reach it through the
    // snapshotFlow effect.
    var savedAppeal by rememberSaveable { mutableStateOf("") }
    // Keyed only on the two initial arguments, so the same state object survives recompositions
    // and is rebuilt only when those arguments change.
    val state = remember(initialResult, initialFetching) {
        AccountStatusState(initialResult, initialFetching, scope, savedAppeal).also {
            // With a preset result, the sessions part is filled from it at once, before any reload
            // effect runs.
            if (initialResult != null) it.sessions.applyCanned(initialResult)
        }
    }
    // Runs once on first composition and again each time the token changes. A reload still running
    // is cancelled when the key changes.
    LaunchedEffect(state, accountDataEpoch) { state.reload() }
    // 会话纪元变化 → 重读登录设备。
    val sessionsEpoch = SessionGate.sessionsEpoch
    LaunchedEffect(state, sessionsEpoch) {
        // Reads the current epoch inside the effect and compares it with state.seenEpoch, so an
        // epoch the state has already recorded does not start another reloadSessions. The epoch is
        // recorded before the reload starts.
        val epoch = SessionGate.sessionsEpoch
        if (epoch != state.seenEpoch) { state.seenEpoch = epoch; state.reloadSessions() }
    }
    // 申诉草稿写入 rememberSaveable。
    LaunchedEffect(state) { snapshotFlow { state.appealText }.collect { savedAppeal = it } }
    return state
}

@Composable
fun AccountStatusSection(state: AccountStatusState) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // A reason is extracted only for a Failed read. Otherwise it is null and the card falls
        // back to its default text.
        StatusCard(statusCardState(state.banned, state.read), (state.read as? StatusRead.Failed)?.reason, onRetry = { state.retry() })
        // The appeal form exists only while banned. Once banned turns false, the form and its
        // draft field are no longer shown.
        if (state.banned) AppealSection(state)
        DevicesBlock(state)
        Text("设备标识是野径在本机生成的一串随机码,只用于识别账号异常共用,不含任何硬件信息;详见隐私政策。", color = AppColors.sub, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp))
    }
    // The dialog sits outside the Column. Every exit path clears showLogoutOthersConfirm, and
    // confirm clears it before calling logoutOthers, so the dialog closes while the logout runs.
    if (state.showLogoutOthersConfirm) {
        AlertDialog(
            onDismissRequest = { state.showLogoutOthersConfirm = false },
            confirmButton = {
                TextButton(onClick = { state.showLogoutOthersConfirm = false; state.logoutOthers() }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { state.showLogoutOthersConfirm = false }) { Text("取消") } },
            title = { Text("退出其他设备?") },
            text = { Text("其他设备上的登录会被退出。") },
        )
    }
}

@Composable
private fun StatusCard(state: StatusCardState, stateError: String?, onRetry: () -> Unit) {
    val isBanned = state == StatusCardState.BANNED
    // Only the BANNED mode gets the tinted danger background. The other three use the normal card
    // color.
    WtCard(background = if (isBanned) AppColors.danger.copy(alpha = 0.07f) else AppColors.card, padding = 14) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(
                imageVector = when (state) {
                    StatusCardState.CHECKING -> Icons.Filled.Schedule
                    StatusCardState.FAILED -> Icons.Filled.WifiOff
                    StatusCardState.BANNED -> Icons.Filled.GppBad
                    StatusCardState.NORMAL -> Icons.Filled.Verified
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = when (state) {
                    StatusCardState.CHECKING -> AppColors.sub
                    StatusCardState.FAILED -> AppColors.warnDeep
                    StatusCardState.BANNED -> AppColors.dangerDeep
                    StatusCardState.NORMAL -> AppColors.brand
                },
            )
            Column(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (state) {
                    StatusCardState.CHECKING -> StatusTitle("正在读取账号状态…")
                    StatusCardState.FAILED -> {
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append("没能读取账号状态:") }
                                // Falls back to a generic retry-later message when the failed read
                                // carries no reason.
                                append(stateError ?: "请稍后再试")
                            },
                            color = AppColors.ink, fontSize = 15.sp,
                        )
                        RetryText(modifier = Modifier.padding(top = 2.dp), onClick = onRetry)
                    }
                    StatusCardState.BANNED -> {
                        StatusTitle("账号已被暂停使用")
                        StatusDetail("暂停期间无法使用导航、发现、造路和约伴,已购买的会员权益不受影响,时长照常计算。如果你认为这是误判,可以在下面提交申诉。")
                    }
                    StatusCardState.NORMAL -> {
                        StatusTitle("账号状态正常")
                        StatusDetail("没有异常。你可以在下面看到这个账号当前登录的设备。")
                    }
                }
            }
        }
    }
}

@Composable private fun StatusTitle(text: String) = Text(text, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

@Composable private fun StatusDetail(text: String) = Text(text, color = AppColors.sub, fontSize = 12.sp)

@Composable
private fun RetryText(modifier: Modifier = Modifier, onClick: () -> Unit) = Text(
    "重试",
    modifier = modifier
        .clip(RoundedCornerShape(6.dp))
        .clickable { onClick() }
        .padding(top = 6.dp, end = 16.dp, bottom = 6.dp),
    color = AppColors.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
)

@Composable
private fun AppealSection(state: AccountStatusState) {
    // After a successful submit, the whole form is replaced by this confirmation card. The return
    // skips everything below.
    if (state.submitted) {
        WtCard(padding = 14) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(22.dp), tint = AppColors.brand)
                Column(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("申诉已提交", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A note from the submit result, when present, replaces the default wording.
                    Text(state.submitNote ?: "我们会尽快人工查看。处理结果会直接反映在这一页的状态上。", color = AppColors.sub, fontSize = 12.sp)
                    AppealMailFallback()
                }
            }
        }
        return
    }
    val textFocused = remember { mutableStateOf(false) }
    val inputBringIntoView = remember { BringIntoViewRequester() }
    // 输入框获得焦点后稍等键盘弹出,再把它滚入可见区域。
    LaunchedEffect(textFocused.value) {
        if (textFocused.value) {
            delay(350)
            // Any exception thrown by bringIntoView is caught and dropped, so a failed scroll does
            // not crash the effect.
            runCatching { inputBringIntoView.bringIntoView() }
        }
    }
    ClearFocusWhenImeHides(textFocused.value)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(modifier = Modifier.padding(horizontal = 4.dp)) { SectionLabel(Icons.Filled.EditNote, "提交申诉") }
        Text("说说你的使用情况(比如这个号一直只有你自己在用、最近换过手机等),我们会人工查看。", color = AppColors.sub, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
        // The requester is attached to the column holding the field, the error line and the
        // button, so scrolling brings all three into view, not just the text field.
        Column(modifier = Modifier.bringIntoViewRequester(inputBringIntoView), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            WtCard(padding = 0, shape = RoundedCornerShape(12.dp), shadow = false) {
                Box(modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp).padding(12.dp)) {
                    BasicTextField(
                        value = state.appealText,
                        onValueChange = { state.appealText = cpTake(it, APPEAL_MAX); state.appealError = null },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 116.dp).padding(bottom = 18.dp).onFocusChanged { textFocused.value = it.isFocused },
                        textStyle = TextStyle(color = AppColors.ink, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        cursorBrush = SolidColor(AppColors.brand),
                        decorationBox = { inner -> AppealBox(state, inner) },
                    )
                    // The counter counts with cpLen, the same measure used with cpTake above. It
                    // turns the warning color at len >= APPEAL_MAX, for example at 1000/1000.
                    val len = cpLen(state.appealText)
                    Text("$len/$APPEAL_MAX", color = if (len >= APPEAL_MAX) AppColors.warn else AppColors.sub, fontSize = 11.sp, modifier = Modifier.align(Alignment.BottomEnd))
                }
            }
            state.appealError?.let { Text(it, color = AppColors.dangerDeep, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
            WildPrimaryButton(
                label = if (state.submitting) "提交中…" else "提交申诉",
                onClick = { state.submitAppeal() },
                enabled = state.appealText.isNotBlank() && !state.submitting,
            )
        }
        Text("每天可提交一次。提交后请耐心等待,重复提交不会更快。", color = AppColors.sub, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp))
    }
}

@Composable
private fun AppealMailFallback() {
    Text(
        buildAnnotatedString {
            append("也可以发邮件到 ")
            withLink(LinkAnnotation.Url("mailto:support@mail.example", TextLinkStyles(SpanStyle(color = AppColors.brand)))) {
                append("support@mail.example")
            }
            append(" 说明情况。")
        },
        color = AppColors.sub,
        fontSize = 12.sp,
    )
}

@Composable
private fun DevicesBlock(state: AccountStatusState) {
    val sessions = state.sessions
    val result = sessions.result
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 有登录设备时标签带计数;读取中/失败态不带。
        val showCount = !sessions.loading && sessions.error == null && result != null && result.sessions.isNotEmpty()
        Box(modifier = Modifier.padding(horizontal = 4.dp)) {
            SectionLabel(Icons.Filled.PhoneIphone, if (showCount) "登录设备 ${sessions.countLabel}" else "登录设备")
        }
        WtCard(padding = 0) {
            // The branches are checked in order: loading first, then a loaded result without
            // error. The else branch covers both a set error and a missing result.
            if (sessions.loading) {
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AppColors.brand, strokeWidth = 2.dp)
                    Text("正在读取…", color = AppColors.sub, fontSize = 12.sp)
                }
            } else if (sessions.error == null && result != null) {
                // A divider is drawn before every row except the first, so 3 sessions give 2
                // dividers.
                result.sessions.forEachIndexed { index, info ->
                    if (index > 0) HorizontalDivider(modifier = Modifier.padding(start = 14.dp + 24.dp + 10.dp), color = AppColors.line.copy(alpha = 0.7f))
                    Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                        DeviceRow(info, result.singleOnline)
                    }
                }
            } else {
                // 读取失败(不是"没有登录设备"):显示原因和重试。
                Row(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.WifiOff, null, modifier = Modifier.padding(top = 1.dp).size(14.dp), tint = AppColors.warnDeep)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("没能读取登录设备:" + (sessions.error ?: "请稍后再试"), color = AppColors.warnDeep, fontSize = 12.sp)
                        RetryText { state.retrySessions() }
                    }
                }
            }
            // This divider is always drawn, whatever branch filled the card above, so the logout
            // row is always separated.
            HorizontalDivider(modifier = Modifier.padding(start = 14.dp + 24.dp + 10.dp), color = AppColors.line.copy(alpha = 0.7f))
            LogoutOthersRow(state)
        }
        // The success notice and the error line are independent. Both show whenever each is
        // non-null.
        state.othersNotice?.let { Row(modifier = Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = AppColors.brand); Text(it, color = AppColors.brand, fontSize = 12.sp) } }
        state.othersError?.let { Text(it, color = AppColors.dangerDeep, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
        // The limit text needs a loaded result. For example, max = 3 reads "up to 3 devices;
        // logging in on the 4th signs out the oldest". The single-online sentence is added only
        // when singleOnline is set.
        if (result != null) {
            Text(
                "同一个账号最多 " + result.max + " 台设备登录;登录第 " + (result.max + 1) + " 台时,最早的那台会退出登录。" +
                    (if (result.singleOnline) "同一时间只有一台在使用,换到另一台时会先问你一下。" else ""),
                color = AppColors.sub, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/** 「退出其他设备」行。 */
@Composable
private fun LogoutOthersRow(state: AccountStatusState) {
    // disabled controls both the grey color and clickability. loggingOutOthers only blocks clicks,
    // so the row keeps its brand color and shows a spinner instead.
    val disabled = state.logoutOthersDisabled
    val enabled = !disabled && !state.loggingOutOthers
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { state.showLogoutOthersConfirm = true }.padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.DevicesOther, null, modifier = Modifier.size(20.dp), tint = if (disabled) AppColors.sub else AppColors.brand)
        }
        Spacer(Modifier.size(10.dp))
        Text("退出其他设备", color = if (disabled) AppColors.sub else AppColors.brand, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.size(8.dp))
        // The detail text is held to one line and right-aligned, while the label before it takes
        // the remaining width through weight(1f).
        Text(state.logoutOthersDetail, color = AppColors.sub, fontSize = 11.sp, maxLines = 1, textAlign = TextAlign.End)
        // The spinner is appended after the detail for as long as the logout is running.
        if (state.loggingOutOthers) {
            Spacer(Modifier.size(8.dp))
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AppColors.brand, strokeWidth = 2.dp)
        }
    }
}
