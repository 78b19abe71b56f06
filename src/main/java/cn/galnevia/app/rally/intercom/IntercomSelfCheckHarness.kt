/*
 * Provides a Compose self-check screen for the ride intercom engine and service. It picks one of
 * three probe routines by name and runs it once from a LaunchedEffect. The screen renders the
 * shared line list the probe log is built on, colouring each line by its prefix. runCheck builds
 * and tears the engine down twice with a dummy app id and counts PASS/FAIL assertions. runService
 * brings up the foreground service(s) and holds the microphone through timed dump points. runAudio
 * walks timed phases, printing AudioManager state at each DUMP_NOW mark. A throw from any routine
 * is caught and logged rather than crashing the screen.
 */
package cn.galnevia.app.rally.intercom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.galnevia.app.navi.SpeechFocus
import cn.galnevia.app.ui.navi.NaviForegroundService
import cn.galnevia.app.ui.theme.AppColors
import io.agora.rtc2.internal.AudioFocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

// 假 appId 占位,只用于不联网的自检
private const val DUMMY_APP_ID = "0123456789abcdef0123456789abcdef"

/**
 * 约伴对讲测试夹具,按 [name] 分派:
 *
 *   intercomaudio   → 音频焦点/通话态实测,seed 为音频场景,after 为触发方式
 *   intercomservice → 前台服务自检,seed 为 bg(后台启动)或 nofgs(不起前台服务)
 *   其他            → 引擎建/销毁自检
 *
 * 日志逐行显示在页面上。
 */
@Composable
fun IntercomSelfCheckHarness(name: String, seed: String? = null, after: String? = null) {
    val ctx = LocalContext.current
    // Remembered so the list survives recomposition; because it is a snapshot state list, every
    // line added by the probe log triggers a redraw of the Column below.
    val lines = remember { mutableStateListOf<String>() }
    // Keyed on all four inputs so the lambda is rebuilt when any of them changes; the ProbeLog is
    // created inside, once per run.
    val task: suspend CoroutineScope.() -> Unit = remember(name, ctx, seed, after) {
        {
            val log = ProbeLog(lines)
            try {
                // Unknown names, including null-like or misspelled ones, fall through to the
                // engine build/teardown check; missing seed/after default to "default" and
                // "playtest".
                when (name) {
                    "intercomaudio" -> runAudio(ctx, log, seed ?: "default", after ?: "playtest")
                    "intercomservice" -> runService(ctx, log, background = seed == "bg", noFgs = seed == "nofgs")
                    else -> runCheck(ctx, log)
                }
            } catch (t: Throwable) {
                // 夹具自身的异常也记进日志
                log.i("!! 夹具自己抛了: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }
    // The task runs as the effect's block keyed by name; leaving composition cancels it, which is
    // why runAudio cleans up in a finally.
    LaunchedEffect(name, task)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("约伴对讲 · $name", color = AppColors.ink, fontSize = 16.sp)
        lines.forEach { l ->
            Text(
                l,
                color = when {
                    // PASS is tested first, so a line is coloured by its first matching prefix;
                    // "!!" lines share the failure colour.
                    l.startsWith("PASS") -> AppColors.brand
                    l.startsWith("FAIL") || l.startsWith("!!") -> AppColors.dangerDeep
                    l.startsWith("==") -> AppColors.ink
                    else -> AppColors.sub
                },
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * 引擎零网络自检:
 * create → prepare(加载 .so) → 免网络调用(setMicMuted + join 假凭证,不要求成功)
 * → leave → shutdown,循环 2 轮验销毁/再建路径。
 *
 * 日志约定:
 *  - `PASS …` / `FAIL …`:逐项断言结果
 *  - `==`/`--`:阶段分隔;整体以 `RESULT PASS|FAIL` 收口
 */
private suspend fun runCheck(ctx: Context, log: ProbeLog) {
    log.i("== 建引擎 → 销毁自检")
    log.i(
        "设备 ${Build.MODEL} · Android ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT}) · " +
            "ABI ${Build.SUPPORTED_ABIS.joinToString()}",
    )

    // Shared by the local check helper; any nonzero count turns the final RESULT into FAIL.
    var fails = 0
    fun check(ok: Boolean, what: String) {
        log.i(if (ok) "PASS $what" else "FAIL $what")
        if (!ok) fails++
    }

    check(!IntercomAudioHold.isHeld, "起始:音频占用标志为假(App 启动不初始化声网)")

    // 事件探针:记录关键回调并打日志
    val seen = ArrayList<String>()
    val sink = object : IntercomEngineSink {
        override fun engineJoined(uid: Long) { seen += "joined($uid)"; log.i("  ← joined uid=$uid") }
        override fun engineConnection(conn: IntercomConn, reason: IntercomConnReason) {
            seen += "conn($conn,$reason)"; log.i("  ← connection $conn / $reason")
        }
        override fun engineRemoteJoined(uid: Long) {}
        override fun engineRemoteLeft(uid: Long) {}
        override fun engineRemoteAudio(uid: Long, state: IntercomRemoteAudio) {
            log.i("  ← remoteAudio $uid $state")
        }
        override fun engineVolumes(volumes: List<IntercomVolume>) {}
        override fun engineRequestToken() { seen += "requestToken"; log.i("  ← requestToken") }
        override fun engineTokenWillExpire() {}
        override fun engineError(code: Int) { seen += "error($code)"; log.i("  ← error $code") }
        override fun engineAccount(uid: Long, account: String) {}
        override fun engineRoute(text: String) { log.i("  ← route: $text") }
    }

    // Two rounds exercise create → destroy → create again; a fresh engine object is built each
    // round but the same sink is reused.
    repeat(2) { round ->
        log.i("-- 第 ${round + 1} 轮")
        val engine = AgoraIntercomEngine(ctx)
        engine.sink = sink

        val tPrep = SystemClock.elapsedRealtime()
        val prepared = engine.prepare(DUMMY_APP_ID)
        log.i("prepare 用时 ${SystemClock.elapsedRealtime() - tPrep} ms")
        check(prepared, "prepare 返回真(.so 加载 + RtcEngine.create 成功)")
        check(IntercomAudioHold.isHeld, "prepare 后音频占用标志为真")
        // Expects true again with the same appId, i.e. a second prepare must not fail or rebuild.
        check(engine.prepare(DUMMY_APP_ID), "同一 appId 重复 prepare 是空操作")

        // The APK scan runs only in the first round because the packaged libraries do not change
        // between rounds.
        if (round == 0) logLoadedNative(ctx, engine, log) { ok, what -> check(ok, what) }

        // 免网络调用一轮:失败不影响“能加载能销毁”的验证
        delay(800)
        engine.setMicMuted(true)
        engine.setMicMuted(false)
        // The return value is only logged, never asserted; the round passes as long as the call
        // does not throw.
        val joinResult = engine.join("00000000000000000000000000000000", "wt-selfcheck", "selfcheck")
        log.i("join(假凭证)返回 $joinResult —— 不要求成功,只要求不崩")
        // 给 join 失败的异步回调(error/connectionChanged)一点时间打到 sink
        delay(2500)

        engine.leave()
        delay(500)
        val tDown = SystemClock.elapsedRealtime()
        engine.shutdown()
        log.i("shutdown 调用耗时 ${SystemClock.elapsedRealtime() - tDown} ms(主线程上不应久等)")
        delay(1500)

        // Checked after the 1.5 s wait so asynchronous teardown has time to clear the hold flag.
        check(!IntercomAudioHold.isHeld, "shutdown 完成后音频占用标志清为假")
        // The result is captured before the second shutdown and asserted after it, so the engine
        // is always left destroyed at the end of the round.
        val preparedAgain = engine.prepare(DUMMY_APP_ID)
        engine.shutdown()
        check(preparedAgain, "销毁之后能再建(round-trip)")
        delay(1500)
    }

    check(!IntercomAudioHold.isHeld, "全部结束后音频占用标志为假")
    log.i(if (fails == 0) "PASS 自检全部通过" else "FAIL $fails 项没过")
    log.i("RESULT " + if (fails == 0) "PASS" else "FAIL")
}

/**
 * 核对 APK 里首选 ABI 下实际打包的声网原生库清单,以及引擎运行时能否加载降噪库。
 */
private fun logLoadedNative(ctx: Context, engine: AgoraIntercomEngine, log: ProbeLog, check: (Boolean, String) -> Unit) {
    // The first supported ABI is the one the installer prefers, so only that lib/ directory is
    // inspected.
    val abi = Build.SUPPORTED_ABIS.first()
    // Reads the base APK as a zip; e.g. "lib/arm64-v8a/libagora-rtc-sdk.so" becomes
    // "libagora-rtc-sdk.so". Only names containing agora or aosl are kept. If the zip cannot be
    // read the set is empty: every presence check then fails and the FFmpeg check passes.
    val loaded = runCatching {
        ZipFile(ctx.applicationInfo.sourceDir).use { zip ->
            zip.entries().asSequence().map { it.name }
                .filter { it.startsWith("lib/$abi/") && (it.contains("agora") || it.contains("aosl")) }
                .map { it.substringAfterLast('/') }
                .toSortedSet()
        }
    }.getOrDefault(sortedSetOf())
    log.i("APK 里 lib/$abi 的声网 .so:" + loaded.joinToString())
    check(loaded.contains("libagora-rtc-sdk.so"), "包内有 libagora-rtc-sdk.so")
    check(loaded.contains("libaosl.so"), "包内有 libaosl.so")
    check(loaded.any { it.contains("ai_noise_suppression") }, "包内有 AI 降噪 .so")
    // Passes when no kept file name contains ffmpeg; since the filter already required agora or
    // aosl, only such files are looked at.
    check(!loaded.any { it.contains("ffmpeg") }, "FFmpeg 插件按设计被裁(包内没有)")
    // setAINSMode 的返回码:0 表示降噪 .so 在运行时被引擎找到
    check(
        engine.debugAinsRc == 0,
        "setAINSMode 返回 0(降噪 .so 在运行时被引擎找到并加载;缺了会是负数)",
    )
}

/**
 * 对讲前台服务自检(intercomservice):
 *   [后台启动时先等 10 秒] → [有定位权限则起导航定位前台服务] → 起对讲前台服务(nofgs 时不起)
 *   → prepare + startRecordingDeviceTest 拉麦克风 → 等 60s(s1) → 再 30s(s2) → `RESULT`。
 */
private suspend fun runService(ctx: Context, log: ProbeLog, background: Boolean, noFgs: Boolean = false) {
    log.i("== 对讲前台服务自检 · ${if (background) "后台启动" else if (noFgs) "负对照:不起前台服务" else "前台启动"}")
    // True only for PERMISSION_GRANTED; evaluated at call time, so later grants are seen by later
    // calls.
    fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    val recordPerm = granted(Manifest.permission.RECORD_AUDIO)
    val loc = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count it as
    // granted.
    val notif = if (Build.VERSION.SDK_INT >= 33) granted(Manifest.permission.POST_NOTIFICATIONS) else true
    log.i("权限:RECORD_AUDIO=$recordPerm FINE_LOCATION=$loc NOTIFICATIONS=$notif")

    val engine = AgoraIntercomEngine(ctx)
    // Installed before any service starts so the exit callback can leave, shut the engine down and
    // stop the service even mid-run.
    IntercomService.onExitRequested = {
        log.i("★ 收到「退出对讲」回调(通知按钮 / 划掉最近任务)→ 退频道 + 销毁引擎 + 停服务")
        engine.leave(); engine.shutdown(); IntercomService.stop(ctx)
    }
    if (background) {
        log.i("等 10 秒:请现在按 HOME 把 App 切到后台……")
        delay(10_000)
    }
    // 有定位权限时先起导航定位前台服务,验两个前台服务并存
    if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
        NaviForegroundService.start(ctx)
        log.i("已起导航定位前台服务(location 型,4301)")
        delay(800)
    } else {
        log.i("没有定位权限,不起导航定位服务(验并存需要先 pm grant)")
    }
    // The negative control never calls start and records REFUSED, so the later branch relies on
    // noFgs to still prepare the engine.
    val r = if (noFgs) {
        log.i("负对照:故意不起前台服务,只建引擎拉麦克风")
        IntercomService.StartResult.REFUSED
    } else {
        IntercomService.start(ctx, "ride_demo")
    }
    // The failure text is appended only when lastFailure is non-null.
    log.i("IntercomService.start → $r${IntercomService.lastFailure?.let { "(原话:$it)" } ?: ""}")
    delay(1500)
    log.i("IntercomService.running=${IntercomService.running}")

    // Without a started service (and not the control) the microphone is never opened, and only the
    // timed dumps run.
    if (r == IntercomService.StartResult.STARTED || noFgs) {
        val prepared = engine.prepare(DUMMY_APP_ID)
        val rtc = engine.debugRtc
        val playOk = rtc?.startRecordingDeviceTest(300)   // 拉音频流,让系统真开麦克风输入
        log.i("prepare → $prepared;startRecordingDeviceTest → $playOk")
    }

    // Dump markers are 60 s and then 30 s apart; the engine and service are left running when
    // RESULT is logged.
    log.i("DUMP_NOW s1-service-up")
    delay(60_000)
    log.i("DUMP_NOW s2-after-60s")
    delay(30_000)
    log.i("RESULT DONE(服务仍在:${IntercomService.running})")
}

/** 从外部文件目录的 intercom_probe.json 读真凭证;没有文件或解析失败返回 null。 */
private fun readCreds(ctx: Context): ProbeCreds? = try {
    val f = File(ctx.getExternalFilesDir(null), "intercom_probe.json")
    if (!f.exists()) null else {
        val o = JSONObject(f.readText())
        ProbeCreds(o.getString("appId"), o.getString("token"), o.getString("channel"), o.getString("account"))
    }
} catch (_: Throwable) { null }

/** 当前音频模式、路由和通话/音乐音量的一行摘要。 */
private fun audioState(am: AudioManager): String {
    val mode = when (am.mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "mode${am.mode}"
    }
    // communicationDevice exists only from API 31; its type is printed as the raw integer, or
    // "none" when no device is set.
    val dev = if (Build.VERSION.SDK_INT >= 31) am.communicationDevice?.type?.toString() ?: "none" else "n/a"
    // Produces one line, e.g. "mode=NORMAL speaker=false sco=false commDevice=none vol[call=5/7
    // music=8/15]".
    return "mode=$mode speaker=${am.isSpeakerphoneOn} sco=${am.isBluetoothScoOn} commDevice=$dev " +
        "vol[call=${am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)} " +
        "music=${am.getStreamVolume(AudioManager.STREAM_MUSIC)}/${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}]"
}

/** 音频焦点变化码的可读名。 */
internal fun focusName(c: Int): String = when (c) {
    AudioManager.AUDIOFOCUS_GAIN -> "GAIN(得回焦点)"
    AudioManager.AUDIOFOCUS_LOSS -> "LOSS(永久丢失)"
    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "LOSS_TRANSIENT(暂时丢失,该暂停)"
    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "LOSS_TRANSIENT_CAN_DUCK(可压低)"
    else -> "code=$c"
}

/** 音频焦点实测(intercomaudio):按阶段推进,每个阶段打一次 DUMP_NOW 音频状态。 */
private suspend fun runAudio(ctx: Context, log: ProbeLog, seed: String, afterSpec: String) {
    // seed 选声网音频场景;afterSpec = 触发方式[+tts][+sdkfocus][+extmusic]
    val parts = afterSpec.split('+')
    // split always yields at least one element, so parts[0] exists. For "real+tts+sdkfocus",
    // milestone is "real", withTts and sdkFocus are true and externalMusic is false.
    val milestone = parts[0]
    val withTts = "tts" in parts
    val sdkFocus = "sdkfocus" in parts
    val externalMusic = "extmusic" in parts
    // Only game, chatroom and meeting select a specific scenario number; every other seed uses 0.
    val intercomScene = when (seed) { "game" -> 3; "chatroom" -> 5; "meeting" -> 8; else -> 0 }
    log.i("== 音频焦点实测 · 声网音频场景=$seed($intercomScene) · 触发=$afterSpec")

    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    SpeechFocus.install(ctx)
    log.i("起始 ${audioState(am)}")

    val music = if (externalMusic) null else MusicStandIn(am, log)
    val nav = NavStandIn(ctx, log, withTts)
    // Credentials are read only for the real milestone; in any other case creds stays null and the
    // dummy app id is used.
    val creds = if (milestone == "real") readCreds(ctx) else null   // 真凭证不打进日志
    if (milestone == "real") log.i(if (creds == null) "!! 没有真凭证文件,real 退化为假凭证" else "读到真凭证(不打印值)")
    // Set from the sink callback and polled by the wait loop below.
    var joined = false
    val engine = AgoraIntercomEngine(ctx, IntercomAudioConfig(audioScenario = intercomScene))
    engine.sink = (object : IntercomEngineSink {
        override fun engineJoined(uid: Long) { joined = true; log.i("  ← joined uid=$uid") }
        override fun engineConnection(conn: IntercomConn, reason: IntercomConnReason) {
            log.i("  ← connection $conn / $reason")
        }
        override fun engineRemoteJoined(uid: Long) { log.i("  ← remoteJoined $uid") }
        override fun engineRemoteLeft(uid: Long) {}
        override fun engineRemoteAudio(uid: Long, state: IntercomRemoteAudio) { log.i("  ← remoteAudio $uid $state") }
        override fun engineVolumes(volumes: List<IntercomVolume>) {}
        override fun engineRequestToken() { log.i("  ← requestToken") }
        override fun engineTokenWillExpire() {}
        override fun engineError(code: Int) { log.i("  ← error $code") }
        override fun engineAccount(uid: Long, account: String) {}
        override fun engineRoute(text: String) { log.i("  ← route: $text") }
    })

    // Set only as the very last step, so any exception or cancellation before it makes the finally
    // block tear things down.
    var finished = false
    try {
    nav.prepare()
    music?.start()
    runAudioMark(log, am, "p0-music-only", 4000)   // 对照:音乐在放,对讲引擎未建

    val appId = creds?.appId ?: DUMMY_APP_ID
    // A failed prepare is only logged; the phases still run, and the debugRtc calls below become
    // no-ops when it is null.
    if (!engine.prepare(appId)) log.i("!! prepare 失败")
    runAudioMark(log, am, "p1-engine-created", 4000)

    val rtc = engine.debugRtc
    var realJoining = false
    // real without credentials triggers nothing, so realJoining stays false and the wait loop is
    // skipped.
    when (milestone) {
        "echo" -> log.i("startEchoTest(假凭证)→ ${engine.startEchoTest("wt-echo-probe", "00000000000000000000000000000000", 2)}")
        "playtest" -> {
            // 播放设备测试放一段生成的 wav,同时录音设备测试拉麦克风
            val wav = Tone.wav(File(ctx.cacheDir, "ic-probe.wav"))
            val pt = rtc?.startPlaybackDeviceTest(wav)
            val rd = rtc?.startRecordingDeviceTest(200)
            log.i("startPlaybackDeviceTest → $pt;startRecordingDeviceTest → $rd")
        }
        "join" -> log.i("join(假凭证)→ ${engine.join("00000000000000000000000000000000", "wt-ic-probe", "ic-probe")}")
        "real" -> if (creds != null) {
            log.i("join(真凭证)→ ${engine.join(creds.token, creds.channel, creds.account)}")
            realJoining = true
        }
        else -> log.i("不触发音频活动")
    }
    if (realJoining) {   // 真链路:最多等 10 秒进频道
        var waited = 0
        // Polls every 250 ms for at most 40 polls; waited is reported as a multiple of 250, e.g.
        // 1750 ms.
        while (!joined && waited < 10_000) { delay(250); waited += 250 }
        log.i(if (joined) "已进频道(等了 $waited ms)" else "!! 10 秒没进上频道")
    }
    // 可选:手动用 SDK 的 AudioFocusManager 请求一次焦点
    val sdkFm = if (sdkFocus) {
        AudioFocusManager(ctx).also {
            log.i("手动 SDK AudioFocusManager.requestAudioFocus() → ${it.requestAudioFocus()}")
        }
    } else null

    // Fixed phase holds total 27.5 s (4+4+3+3+3.5+3.5+2.5+3+1), plus up to 10 s of join wait.
    runAudioMark(log, am, "p2-audio-activity-start", 3000)
    runAudioMark(log, am, "p2b-audio-activity-steady", 3000)

    nav.speak()
    runAudioMark(log, am, "p3-nav-speaking", 3500)

    nav.done()
    runAudioMark(log, am, "p4-nav-done", 3500)

    // 先停音频活动,再销毁引擎
    sdkFm?.let { log.i("SDK 焦点管理器 abandon → ${it.abandonAudioFocus()}"); it.dispose() }
    // Stops exactly what the milestone started; real calls leave even if the join never succeeded.
    when (milestone) {
        "echo" -> engine.stopEchoTest()
        "join", "real" -> engine.leave()
        "playtest" -> { rtc?.stopPlaybackDeviceTest(); rtc?.stopRecordingDeviceTest() }
    }
    runAudioMark(log, am, "p5-activity-stopped", 2500)
    // Shutdown follows a 2.5 s mark, so the p5 snapshot shows state with activity stopped but the
    // engine still alive.
    engine.shutdown()
    runAudioMark(log, am, "p6-engine-shutdown", 3000)

    music?.stop()
    nav.shutdown()
    runAudioMark(log, am, "p7-music-stopped", 1000)
    log.i("RESULT DONE")
    finished = true
    } finally {
        // If the run is cut short, stop the audio activity, engine and stand-ins here.
        if (!finished) {
            // Mirrors the normal teardown without the timed marks; nav.done() runs before
            // nav.shutdown(), as in the normal path.
            when (milestone) {
                "echo" -> engine.stopEchoTest()
                "join", "real" -> engine.leave()
                "playtest" -> { engine.debugRtc?.stopPlaybackDeviceTest(); engine.debugRtc?.stopRecordingDeviceTest() }
            }
            engine.shutdown()
            music?.stop()
            nav.done()
            nav.shutdown()
        }
    }
}

/**
 * Snapshots audio state at the start of the phase, then holds for stayMs so the next mark sees any
 * change the phase caused.
 */
private suspend fun runAudioMark(log: ProbeLog, am: AudioManager, mark: String, stayMs: Long) {
    log.i("DUMP_NOW $mark  ${audioState(am)}")
    delay(stayMs)
}
