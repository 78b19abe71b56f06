/*
 * Provides debug harnesses for the rally join and auto-share screens. RallyJoinPasteHarness puts a
 * share text, with or without a rally code, on the clipboard before showing the join sheet.
 * RallyAutoFlowHarness arms a network stub for the consent-text and share requests, stages a
 * profile fixture and sets the remembered consent according to kind. It then builds a
 * RallyViewModel with autoShare on and shows RallyScreen, logging consent state under one tag. The
 * stub is disarmed if staging fails and again when the harness leaves composition.
 */
package cn.galnevia.app.ui.rally

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.DebugNetStub
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

// 剪贴板夹具:带集结码的分享文案 / 不含集结码的普通文字
private const val SHARED_TEXT = "「G318 起点」集结码:L5NZPJ\n在野径 App 的约伴页点「输集结码」就能加入,骑行中互相看到位置。\n了解野径:https://trailapp.example/"
private const val NO_CODE_TEXT = "晚上老地方吃饭,七点半"

@Composable
fun RallyJoinPasteHarness(isValid: Boolean) {
    val ctx = LocalContext.current
    // Keying remember on isValid writes the clipboard once per fixture choice rather than on every
    // recomposition, so the sheet sees the text already in place.
    remember(isValid) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("fixture", if (isValid) SHARED_TEXT else NO_CODE_TEXT))
    }
    RallyJoinSheet(onDismiss = {}, onJoin = { _, _, _ -> })
}

// ── 自动共享流 harness ──

private const val TAG = "wt-autoflow"

// 夹具同意文案全文;桩接口连同其 SHA-256 一起返回。
private const val FIXTURE_TEXT = "夹具告知全文:开启后,野径会持续获取你的位置,并把它提供给这次集结中的其他成员。"
/**
 * Hex-encodes each digest byte as two lowercase digits, so the result is always 64 characters.
 */
private fun sha256Hex(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private fun reply(req: Request, code: Int, json: String): Response = Response.Builder()
    .request(req).protocol(Protocol.HTTP_1_1).code(code).message("Stub")
    .body(json.toResponseBody("application/json".toMediaType())).build()

/**
 * 自动共享夹具,按 kind 分流:
 *  - "stale":同意接口回 fixture-v2,记忆 fixture-v1 → 版本对不上。
 *  - "none":不写记忆。
 *  - 其他:同意接口回 fixture-v1,与记忆版本一致。
 * 桩接口拦截 consent-text 与 share 请求,其余请求不处理。
 */
@Composable
fun RallyAutoFlowHarness(kind: String) {
    val ctx = LocalContext.current
    val staged = remember(kind) {
        val currentVer = if (kind == "stale") "fixture-v2" else "fixture-v1"
        // The hash is the same for every kind, so "stale" differs from the default case only in
        // the version the consent endpoint reports.
        val realSha = sha256Hex(FIXTURE_TEXT)
        DebugNetStub.arm()
        // The stub must be in place before staging and before the view model is built, so their
        // first requests are answered by this fixture.
        DebugNetStub.holdServer = hold@{ req ->
            val path = req.url.encodedPath
            when {
                path.endsWith("/v1/rally/consent-text") -> {
                    Log.i(TAG, "GET consent-text -> $currentVer")
                    reply(req, 200, """{"version":"$currentVer","text":"$FIXTURE_TEXT","sha256":"$realSha"}""")
                }
                path.endsWith("/rally/share") -> {
                    // A request with no body leaves the buffer empty, so the log shows an empty
                    // body rather than failing.
                    val buf = Buffer().also { req.body?.writeTo(it) }
                    Log.i(TAG, "POST share body=${buf.readUtf8()}")
                    reply(req, 200, """{"ok":true}""")
                }
                else -> null
            }
        }
        // The stub is already armed at this point, so a failed staging must undo it before
        // returning.
        val ok = ProfileStore.stageFixture(mac = "phone", ourIp = null, clientId = "fixture-autoflow")
        if (!ok) { DebugNetStub.disarm(); false }
        else {
            RallyAutoShare.clear()
            // stale:记忆旧版本(陈旧);其他:记忆当前版本
            if (kind != "none") RallyAutoShare.remember(clientId = "fixture-autoflow", version = "fixture-v1", sha256 = realSha)
            // Logging isOn right after staging records the starting consent memory for each kind,
            // e.g. none for "none".
            Log.i(TAG, "staged kind=$kind isOn=${RallyAutoShare.isOn("fixture-autoflow")}")
            true
        }
    }
    // Leaving composition disarms the stub and wipes the remembered consent; a kind change is
    // re-staged by the block above, which clears the memory itself.
    DisposableEffect(Unit) {
        onDispose { DebugNetStub.disarm(); RallyAutoShare.clear() }
    }
    // When staging fails, only a message is shown and the view model is never created.
    if (!staged) { Column(modifier = Modifier.fillMaxSize().background(AppColors.bg).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("夹具未运行:先退出真账号再跑", color = AppColors.ink, style = WtType.body) }; return }

    // Keyed on kind, so a new kind gets a fresh view model that reads the newly staged memory;
    // appCtx is set to the application context.
    val vm = remember(kind) {
        RallyViewModel(
            rideId = "ride_demo", initial = RallyHarness.snapshot(RallyHarness.notSharingMembers()),
            route = RallyHarness.demoPolyline, ourMemberId = "me", autoShare = true,
        ).also { it.appCtx = ctx.applicationContext }
    }

    // Relaunches whenever wantConsent or autoOpened changes, logging each transition next to the
    // current memory state.
    LaunchedEffect(vm.wantConsent, vm.autoOpened) {
        Log.i(TAG, "wantConsent=${vm.wantConsent} autoOpened=${vm.autoOpened} memoryOn=${RallyAutoShare.isOn("fixture-autoflow")}")
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        RallyScreen(
            rideId = "ride_demo", rideName = "周六大明山",
            vm = vm, onExit = {},
        )
    }
}
