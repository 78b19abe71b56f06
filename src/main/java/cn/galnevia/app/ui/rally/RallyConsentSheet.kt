/*
 * Shows a full-screen dialog that asks the user to opt in to rally location sharing. It loads the
 * consent text and checks it against its SHA-256 digest, then asks for location permission and,
 * where needed, notification permission before submitting consent. All UI state lives in
 * remembered MutableStates, which are passed by reference to the top-level helpers so they can
 * update the sheet. rallyConsentSubmit starts the request, while preemptAndSubmit first turns off
 * sharing for another ride when the server reports a conflict. onDone(true) means sharing was
 * turned on; closing the dialog reports false.
 */
package cn.galnevia.app.ui.rally

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.data.RallyShareBody
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.map.LOCATION_PERMISSIONS
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.theme.AppColors
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 位置共享告知页:读服务端的告知全文(核对摘要)、「谁能看见你」,要定位(与通知)权限后提交同意。
 * [onDone] 回报是否已开启共享。
 */
@Composable
internal fun RallyConsentSheet(rideId: String, rideTitle: String?, onDone: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val consent = remember { mutableStateOf<RallyConsentText?>(null) }
    val loadError = remember { mutableStateOf<ApiFailure?>(null) }
    val integrityFailed = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val rememberChoice = remember { mutableStateOf(false) }
    val askNotify = remember { mutableStateOf(false) }
    val noNotifyHint = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf<SharingConflict?>(null) }

    // Keyed on Unit, so the first load runs once for as long as the sheet stays in composition.
    LaunchedEffect(Unit) { rallyConsentInitialLoad(loadError, integrityFailed, consent) }

    // Submission goes ahead whether or not notification permission is granted; a refusal only
    // shows the hint.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        noNotifyHint.value = !granted
        rallyConsentSubmit(scope, consent, submitting, submitError, rideId, onDone, rememberChoice, conflict)
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // submitting is cleared first because rallyConsentSubmit returns early while it is true;
        // without this the submit below would never run.
        submitting.value = false
        // Location is checked first: without it nothing is submitted. Notification permission is
        // asked only after location is granted.
        when {
            !hasLocationPermission(ctx) -> submitError.value = "没有定位权限,开不了位置共享。可以在系统设置里给野径定位权限。"
            needsNotificationPermission(ctx) -> askNotify.value = true
            else -> rallyConsentSubmit(scope, consent, submitting, submitError, rideId, onDone, rememberChoice, conflict)
        }
    }

    // Dismissing the dialog counts as not enabling sharing.
    Dialog(onDismissRequest = { onDone(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(AppColors.bg)) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("开启位置共享", color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                WhoCanSeeYouCard(WhoCanSeeYouContext.BeforeOptIn, rideTitle, emptyList(), null, active = false)
                val text = consent.value
                val failure = loadError.value
                // The order matters: an integrity failure takes precedence over a load error, and
                // the spinner shows only when neither is set and no text has arrived yet.
                when {
                    integrityFailed.value -> ErrorState(
                        failure = ApiFailure(null, "告知文本校验没通过,为了你的安全先不开启。请稍后重试。", emptyMap()),
                        retryable = true,
                        onRetry = { integrityFailed.value = false; scope.launch { rallyConsentRetryLoad(loadError, integrityFailed, consent) } },
                    )
                    failure != null -> ErrorState(
                        failure = failure,
                        retryable = true,
                        onRetry = { loadError.value = null; scope.launch { rallyConsentRetryLoad(loadError, integrityFailed, consent) } },
                    )
                    text == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AppColors.brand)
                    }
                    else -> {
                        FullNoticeText(text)()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = rememberChoice.value, onCheckedChange = { rememberChoice.value = it })
                            Text("以后加入集结时直接开启,不再询问", color = AppColors.ink, fontSize = 13.sp)
                        }
                    }
                }
                if (noNotifyHint.value) {
                    Text("通知没开:状态栏不会显示「正在向队友共享位置」。", color = AppColors.sub, fontSize = 12.sp)
                }
            }
            // The bar is built here and then invoked with this Column as its receiver. canSubmit
            // stays false until verified text is present.
            RallyConsentBottomBar(
                rideId, onDone, ctx, permLauncher, scope, consent, submitting, submitError, rememberChoice,
                askNotify, conflict, canSubmit = consent.value != null && !integrityFailed.value,
            )(this)
        }
    }

    // This rationale dialog appears only after location was granted and notification permission is
    // still missing on Android 13 or later.
    if (askNotify.value) {
        AlertDialog(
            onDismissRequest = { askNotify.value = false },
            title = { Text("开启通知") },
            text = { Text("共享期间状态栏会一直显示「正在向队友共享位置」,点它能回到集结页、随时停止。") },
            confirmButton = {
                TextButton(onClick = {
                    askNotify.value = false
                    notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text("开启通知") }
            },
            dismissButton = {
                NotifyConfirmContent(scope, rideId, onDone, askNotify, noNotifyHint, consent, submitting, submitError, rememberChoice, conflict)()
            },
        )
    }
    // A non-null conflict comes from a 409 in rallyConsentSubmit. Cancelling clears it and leaves
    // sharing off.
    conflict.value?.let { c ->
        AlertDialog(
            onDismissRequest = { conflict.value = null },
            title = { Text(c.title?.let { "你正在共享「$it」" } ?: "你正在共享别的集结") },
            text = { Text(c.message ?: "同一时间只能向一支队伍共享位置。") },
            confirmButton = {
                ConflictActionContent(c, scope, rideId, onDone, conflict, submitting, submitError, consent, rememberChoice)()
            },
            dismissButton = { TextButton(onClick = { conflict.value = null }) { Text("取消") } },
        )
    }
}

/** 读告知全文,并核对全文的 SHA-256 与服务端给的摘要一致。 */
internal suspend fun rallyConsentLoad(
    loadError: MutableState<ApiFailure?>,
    integrityFailed: MutableState<Boolean>,
    consent: MutableState<RallyConsentText?>,
) {
    // Any previous error is cleared before loading, so a successful retry leaves no stale failure
    // behind.
    loadError.value = null
    try {
        val text = Api.service.rallyConsentText()
        // The text is hashed as UTF-8, and each of the 32 digest bytes becomes two lowercase hex
        // digits, 64 characters in all.
        val local = MessageDigest.getInstance("SHA-256").digest(text.text.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The server's digest is lowercased in the root locale so that uppercase hex still
        // matches. On a mismatch the text is never stored, so the consent cannot be shown or
        // submitted.
        if (local == text.sha256.lowercase(Locale.ROOT)) consent.value = text
        else integrityFailed.value = true
    } catch (e: Exception) {
        loadError.value = apiFailure(e, "告知文本没加载出来,请稍后重试")
    }
}

/**
 * 提交同意:按看过的告知版本与摘要开启共享;勾了「以后直接开启」就按账号记下。
 * 409 表示正在向别的集结共享,交给冲突弹窗。
 */
internal fun rallyConsentSubmit(
    scope: CoroutineScope,
    consent: MutableState<RallyConsentText?>,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    rideId: String,
    onDone: (Boolean) -> Unit,
    rememberChoice: MutableState<Boolean>,
    conflict: MutableState<SharingConflict?>,
) {
    // Without loaded text there is no version or digest to send, so nothing happens.
    val text = consent.value ?: return
    // This guard drops a second tap while a request is still in flight.
    if (submitting.value) return
    submitting.value = true
    submitError.value = null
    scope.launch {
        try {
            // The request sends the version and digest of the text the user actually saw, together
            // with ageConfirmed = true.
            val ack = Api.service.rallyShare(rideId, RallyShareBody(true, text.version, text.sha256, ageConfirmed = true))
            // A disabled ack is treated as not enabled: the notice is shown and onDone is not
            // called. The finally block still clears submitting.
            if (ack.disabled == true) {
                submitError.value = ack.notice ?: "位置共享已暂停"
                return@launch
            }
            // The choice is saved only after the server has accepted, keyed by account and the
            // exact version and digest.
            if (rememberChoice.value) RallyAutoShare.remember(ProfileStore.accountId, text.version, text.sha256)
            onDone(true)
        } catch (e: Exception) {
            // Only a 409 opens the conflict dialog. Every other failure, network errors included,
            // becomes inline text.
            if ((e as? HttpException)?.code() == 409) {
                val f = apiFailure(e, "你正在向别的集结共享位置")
                // The other ride id can be null when this device is not tracking another ride; the
                // dialog then falls back to its generic title.
                conflict.value = SharingConflict(otherSharingRideId(rideId), null, f.message)
            } else {
                submitError.value = apiErrMsg(e, "没开启成功,请稍后重试")
            }
        } finally {
            // This runs on success, on a disabled ack and on failure, so the submit control is
            // never left disabled.
            submitting.value = false
        }
    }
}

/** 冲突弹窗「改为共享这次集结」:先停掉另一支队的共享,再提交这次的同意。 */
internal fun preemptAndSubmit(
    scope: CoroutineScope,
    conflict: MutableState<SharingConflict?>,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    consent: MutableState<RallyConsentText?>,
    rideId: String,
    onDone: (Boolean) -> Unit,
    rememberChoice: MutableState<Boolean>,
    otherRideId: String,
) {
    // The conflict is cleared first so the dialog closes before the async work starts.
    conflict.value = null
    scope.launch {
        // The other ride's service is stopped and its share-off is queued and flushed before this
        // ride's consent is submitted.
        RallyForegroundService.stop(otherRideId)
        RallyShareOffOutbox.enqueue(otherRideId, ProfileStore.accountId)
        RallyShareOffOutbox.flush(otherRideId)
        // rallyConsentSubmit launches its own coroutine in the same scope, so this coroutine
        // finishes without waiting for the result.
        rallyConsentSubmit(scope, consent, submitting, submitError, rideId, onDone, rememberChoice, conflict)
    }
}

/** 本机正在共享的另一支队(没有则 null)。 */
private fun otherSharingRideId(rideId: String): String? =
    (RallyLive.rideId ?: RallyLive.startingRideId)?.takeIf { it != rideId }

/** Android 13 起要单独要通知权限;已给则不用。 */
internal fun needsNotificationPermission(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

/** 开启共享要问的定位权限(精确 + 大致)。 */
internal fun neededPermissions(): Array<String> = LOCATION_PERMISSIONS
