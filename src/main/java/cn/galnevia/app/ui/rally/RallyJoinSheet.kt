package cn.galnevia.app.ui.rally

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyJoinBody
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyResolveBody
import cn.galnevia.app.data.RallyResolved
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Full-screen join-by-code screen. It holds the six-character code field with paste as the fast path,
// the resolve preview (title, meet point, meet time) that is always shown before the join button,
// and the join action itself. On the preview step, back returns to the code input instead of leaving.
//
// On auto-share: this screen never writes the location-sharing setting. It only reads it
// (consentRemembered, or the stored per-account setting) to pick the confirmation copy.
@Suppress("LongParameterList")
@Composable
fun RallyJoinSheet(
    onDismiss: () -> Unit,
    onJoined: (rideId: String, title: String, meetTime: String?) -> Unit,
    onLogin: () -> Unit = {},
    /** A preview that is already resolved; when set, the screen opens on the confirmation step. */
    resolved: RallyResolved? = null,
    // Whether joining switches location sharing on; null falls back to the stored setting for the
    // current account. Drives the confirmation copy only.
    consentRemembered: Boolean? = null,
    code: String? = null,
) {
    // Only the typed code survives state restoration; the preview and errors are rebuilt by resolving again.
    var codeInput by rememberSaveable { mutableStateOf(code ?: "") }
    // This shadows the parameter and reads it only once. Without a remember key, a later change to
    // the resolved argument is not picked up; only resolve and backToInput change it afterwards.
    var resolved by remember { mutableStateOf(resolved) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Terminal failures (403, 409, 410) turn the primary button into "返回"; any other failure
    // leaves it retryable.
    var terminalErr by remember { mutableStateOf(false) }
    var loginGate by remember { mutableStateOf(false) }
    // The clipboard was read but held no recognizable code; the field is left untouched.
    var pasteMiss by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val codeFocus = remember { FocusRequester() }

    // Once the user is logged in, a pending login prompt and its error are cleared.
    val loggedIn = ProfileStore.isLoggedIn()
    // This effect restarts only when loggedIn differs from the previous composition. It then
    // clears the prompt only if a 401 had raised it.
    LaunchedEffect(loggedIn) {
        if (loggedIn && loginGate) {
            err = null
            loginGate = false
        }
    }

    // requestFocus can throw if the requester isn't attached yet. A failure here only means the
    // field starts unfocused.
    LaunchedEffect(Unit) { runCatching { codeFocus.requestFocus() } }

    fun normalizeCode(raw: String) = RallyCodeText.normalized(raw)

    // Read the clipboard and let RallyCodeText decide: a recognizable code fills the field; anything
    // else shows a miss notice. Paste only fills the field — it never resolves or joins.
    fun pasteCode() {
        val clip = clipboardText(ctx)
        val recognized = clip?.let(RallyCodeText::recognize)
        if (recognized != null) {
            // A successful paste also clears any earlier failure, so the prompts match the new
            // code.
            codeInput = recognized
            err = null
            terminalErr = false
            loginGate = false
            pasteMiss = false
            Haptics.tap()
        } else {
            // The field and any existing error are left as they are, and only the notice appears.
            pasteMiss = true
            Haptics.warning()
        }
    }

    // Leave the preview step and return to the code input.
    fun backToInput() {
        // codeInput is kept, so the user can correct a single character and resolve again.
        resolved = null
        err = null
        terminalErr = false
        loginGate = false
    }

    // Looks the code up and shows its preview; only a six-character code is sent.
    fun resolve(s: String) {
        // The busy check blocks a second request while one is in flight. Codes of any other length
        // are dropped without a message.
        if (busy || s.length != 6) return
        busy = true
        err = null
        terminalErr = false
        loginGate = false
        // The scope belongs to this composition. Leaving the screen cancels the request, and
        // onJoined is then not called.
        scope.launch {
            try {
                val r = Api.service.rallyResolve(RallyResolveBody(s))
                when {
                    r.disabled == true -> {
                        err = r.notice ?: "位置共享暂时不可用,请稍后再试。"
                        terminalErr = true
                    }
                    // A preview is stored only when it carries a rideId. This is what join's
                    // rideId assertion relies on for previews reached through resolve.
                    r.rideId != null -> resolved = r
                    else -> err = "没找到这个集结码。确认一下有没有输错,或者向发起人再要一次。"
                }
            } catch (e: Exception) {
                err = joinErr(e)
                val code = (e as? HttpException)?.code()
                // For example, a 409 gives true and a 500 gives false. A non-HTTP exception has a
                // null code, which is not in the set, so the failure stays retryable.
                terminalErr = code in setOf(403, 409, 410)
                // Only a 401 offers the login button. terminalErr stays false then, so the primary
                // action remains a retry.
                loginGate = (e as? HttpException)?.code() == 401
            } finally {
                // This runs on success, failure and cancellation alike, so the buttons never stay
                // disabled.
                busy = false
            }
        }
    }

    fun join(code: String, r: RallyResolved) {
        if (busy) return
        busy = true
        err = null
        terminalErr = false
        loginGate = false
        scope.launch {
            try {
                // The server may send no title, so the title falls back to the preview's title and
                // then to an empty string.
                val id = r.rideId!!
                val out = PhoneGate.guarded { Api.service.rallyJoin(id, RallyJoinBody(code)) }
                // The disabled flag is checked again at join time, since sharing can be switched
                // off between resolve and join.
                if (out.disabled == true) {
                    err = out.notice ?: "位置共享暂时不可用,请稍后再试。"
                    terminalErr = true
                } else {
                    // The server's rideId is preferred, and the id from the preview is the
                    // fallback. The same rideId keys the local record, the share-prompt mark and
                    // onJoined.
                    val rideId = out.rideId ?: id
                    RallyLocalStore.remember(rideId, out.title ?: r.title)
                    // Marks the rally so the share prompt is offered after joining; the setting itself
                    // is never written here.
                    RallyLocalStore.markSharePrompt(rideId)
                    Haptics.success()
                    // meetTime always comes from the preview, because the join response is never
                    // read for it.
                    onJoined(
                        rideId,
                        out.title ?: r.title.orEmpty(),
                        r.meetTime,
                    )
                }
            } catch (e: Exception) {
                err = joinErr(e)
                val code = (e as? HttpException)?.code()
                terminalErr = code in setOf(403, 409, 410)
                loginGate = (e as? HttpException)?.code() == 401
            } finally {
                busy = false
            }
        }
    }

    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            // Swallows pointer input so touches don't reach whatever lies beneath this screen.
            .pointerInput(Unit) {},
    ) {
        // The paste action sits in the header only while no preview is shown.
        ScreenHeader(
            title = if (resolved == null) "加入集结" else "是这一场吗",
            onBack = {
                if (resolved != null) backToInput() else onDismiss()
            },
            trailing = if (resolved == null) {
                {
                    IconButton(onClick = ::pasteCode) {
                        Icon(Icons.Filled.ContentPaste, contentDescription = PASTE_LABEL, tint = AppColors.brand)
                    }
                }
            } else {
                // No trailing action on the preview step, because pasting there would change a
                // code that is already resolved.
                null
            },
        )
        // weight(1f) lets this area take the remaining height and scroll, which keeps the bottom
        // bar visible under long content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (resolved == null) {
                Text(
                    "输入发起人给你的六位集结码",
                    color = AppColors.ink,
                    fontSize = 15.sp,
                )
                Text(
                    "码里没有 O、0、I、1 —— 念的时候不用犹豫。",
                    color = AppColors.sub,
                    fontSize = 12.sp,
                )

                OutlinedTextField(
                    value = codeInput,
                    onValueChange = {
                        codeInput = it.uppercase()
                        err = null
                        terminalErr = false
                        loginGate = false
                        pasteMiss = false
                    },
                    textStyle = TextStyle(
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                        textAlign = TextAlign.Center,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(codeFocus)
                        .semantics { contentDescription = "集结码,六位" },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { resolve(normalizeCode(codeInput)) }),
                )
                // Paste-miss notice, right under the field it concerns.
                if (pasteMiss) {
                    Text(
                        PASTE_MISS_TEXT,
                        color = AppColors.danger,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .heightIn(min = 18.dp)
                            // Announced politely by accessibility services when it appears.
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    )
                } else {
                    // Same minimum height as the notice, so switching between them doesn't shift the layout.
                    Text(
                        normalizeCode(codeInput).ifEmpty { "还没输入" },
                        color = AppColors.sub,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.heightIn(min = 18.dp),
                    )
                }
                Text(
                    "公开的约伴列表里不提供直接加入 —— 集结码只能问发起人要。这是为了不让陌生人拿到全队位置。",
                    color = AppColors.sub,
                    fontSize = 12.sp,
                )
            } else {
                // The preview: title, meet point (when set) and meet time, then the confirmation note,
                // all before the join button.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative because the title beside it carries the meaning, so
                    // it has no content description.
                    Icon(
                        Icons.Filled.VerifiedUser, null,
                        modifier = Modifier.size(18.dp), tint = AppColors.brand,
                    )
                    // The bang operator is needed because a delegated local var cannot be
                    // smart-cast. This branch only renders while resolved is non-null.
                    Text(
                        resolved!!.title ?: "未命名约伴",
                        color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // An empty meet point is treated like a missing one and produces no line.
                resolved!!.meetPoint?.takeIf { it.isNotEmpty() }?.let {
                    Text("集合点:$it", color = AppColors.ink, fontSize = 13.sp)
                }
                resolved!!.meetTime?.let {
                    Text("发车时间:${Fmt.dayTimeCn(it)}", color = AppColors.ink, fontSize = 13.sp)
                }
                // An explicit consentRemembered argument overrides the stored per-account setting.
                Text(
                    joinConfirmNote(consentRemembered ?: RallyAutoShare.isOn(ProfileStore.accountId)),
                    color = AppColors.sub, fontSize = 12.sp,
                )
            }

            // The single error line, shown at every step.
            err?.let {
                Text(
                    it, color = AppColors.danger, fontSize = 13.sp,
                )
                // A login-needed failure offers a one-tap way to log in: any current session is
                // expired first, then the login flow is handed off.
                if (loginGate) {
                    WildSecondaryButton(
                        text = "去登录",
                        onClick = {
                            if (ProfileStore.isLoggedIn()) {
                                // A 401 means the server rejected the current session, so the
                                // locally held session is expired before handing off to login.
                                Api.expireSession(ProfileStore.sessionToken, false)
                            }
                            onLogin()
                        },
                    )
                }
            }
        }
        PinnedBottomBar(scroll) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Two exits: "取消" before a code resolves, "不是这一场" on the preview.
                WildPrimaryButton(
                    text = when {
                        // The busy label follows the step, because resolve and join share the one
                        // busy flag.
                        busy -> if (resolved == null) "正在查找…" else "正在加入…"
                        terminalErr -> "返回"
                        resolved == null -> "查找这支队伍"
                        else -> "加入这支队"
                    },
                    onClick = {
                        when {
                            // The terminal check comes before the step check, so a terminal
                            // failure on either step leads back to the code input with the typed
                            // code kept.
                            terminalErr -> backToInput()
                            // The field keeps the raw uppercased text. Normalization happens only
                            // when the code is sent, so the field never rewrites what the user
                            // typed.
                            resolved == null -> resolve(normalizeCode(codeInput))
                            else -> join(normalizeCode(codeInput), resolved!!)
                        }
                    },
                    enabled = !busy && (terminalErr || resolved != null || normalizeCode(codeInput).length == 6),
                )
                WildSecondaryButton(
                    text = if (resolved != null) "不是这一场" else "取消",
                    onClick = { if (resolved != null) backToInput() else onDismiss() },
                )
            }
        }
    }
}

// Content description of the paste action.
internal const val PASTE_LABEL = "粘贴"

// Shown when the clipboard holds no recognizable code.
internal const val PASTE_MISS_TEXT = "剪贴板里没有集结码"

// All clipboard items as text, joined by newlines; null when there is no clipboard, no items or
// only empty text.
private fun clipboardText(ctx: Context): String? {
    // A missing clipboard service is treated like an empty clipboard, not as an error.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    // Items that can't be coerced to text are skipped. Two text items "AB" and "CD" become
    // "AB\nCD", and RallyCodeText then searches that combined text.
    if (clip.itemCount <= 0) return null
    return (0 until clip.itemCount)
        .mapNotNull { clip.getItemAt(it)?.coerceToText(ctx)?.toString() }
        .joinToString("\n")
        .takeIf { it.isNotEmpty() }
}

// Maps the HTTP status of a failed resolve or join to copy the user can act on; anything else goes
// through apiErrMsg with a generic network fallback.
private fun joinErr(e: Throwable): String = when ((e as? HttpException)?.code()) {
    // The same copy is used for a successful resolve that returns no rideId, so both cases read
    // the same to the user.
    404 -> "没找到这个集结码。确认一下有没有输错,或者向发起人再要一次。"
    // The server's own message is shown when apiErrMsg can extract one. Otherwise the fixed
    // refusal text is used.
    403 -> apiErrMsg(e, "你不能加入这支队伍。")
    409 -> "这支队伍人已经满了。"
    410 -> "这次集结已经结束了。"
    401 -> "请先登录后再加入集结。"
    else -> apiErrMsg(e, "网络不给力,请稍后重试")
}

// The confirmation note on the preview step: with auto-share on it states that joining turns
// location sharing on; otherwise it says joining alone shares nothing.
fun joinConfirmNote(consentRemembered: Boolean): String =
    if (consentRemembered) {
        "加入后,这支队的成员能看到你在名单里。你设置了「加入集结时自动共享位置」:" +
            "加入后会直接开启位置共享,队友能看到你的位置" +
            "(告知有更新时,会先请你重读一遍)。" +
            "可随时在「我的 › 设置 › 隐私与权限」里关掉。"
    } else {
        "加入后,这支队的成员能看到你在名单里。接着会请你决定要不要共享位置;" +
            "加入本身不会共享任何位置。"
    }

// PasteButton's paste: a recognizable code fills the field and clears the earlier failure flags;
// anything else only raises the miss notice.
internal fun paste(
    ctx: Context,
    raw: MutableState<String>,
    err: MutableState<String>,
    terminalErr: MutableState<Boolean>,
    needLogin: MutableState<Boolean>,
    pasteMiss: MutableState<Boolean>,
) {
    val recognized = clipboardText(ctx)?.let(RallyCodeText::recognize)
    if (recognized != null) {
        raw.value = recognized
        err.value = ""
        terminalErr.value = false
        needLogin.value = false
        pasteMiss.value = false
        Haptics.tap()
    } else {
        pasteMiss.value = true
        Haptics.warning()
    }
}
