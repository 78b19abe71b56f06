/*
 * Wraps the Agora RtcEngine behind IntercomEngine: commands are passed through to the SDK, and SDK
 * callbacks are turned into IntercomEngineSink calls. prepare must run first; with no engine, the
 * commands do nothing or return -7. Every callback and status message goes through post, which
 * switches to the main thread and checks the generation counter. prepare and shutdown both bump
 * that counter, so events from an older engine are dropped. The process-wide
 * IntercomAudioHold.isHeld flag is set after a successful prepare and cleared on failure or once
 * destroy completes.
 */
package cn.galnevia.app.rally.intercom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.EchoTestConfiguration
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.UserInfo
import java.io.File

/**
 * 声网即时通讯引擎的真实实现(IntercomEngine 中唯一直接调用 SDK 之处)。它是纯执行器:只翻译指令、
 * 转译事件(UID 整形↔不透明 uid、sdk 码→统一事件),不做自己的状态判断。事件绝不在 SDK
 * 回调线程上直供:每个回调先切到主线程、再用世代号核对(prepare 递增 gen,shutdown 换号之后
 * 旧引擎的回调全部失配被舍弃)。
 *
 * 行为值全部取自 [audio]。
 */
class AgoraIntercomEngine(
    context: Context,
    private val audio: IntercomAudioConfig = IntercomAudioConfig.RECOMMENDED,
) : IntercomEngine {

    /**
     * The application context also provides the cache directory that holds the SDK log.
     */
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * rtc and appId together decide whether prepare can reuse the current engine.
     */
    private var rtc: RtcEngine? = null
    private var appId: String? = null
    /**
     * Generation counter; each Events instance and each post call captures the value current at
     * that time.
     */
    private var lifecycle = 0
    override var sink: IntercomEngineSink? = null

    /**
     * Null before prepare and after shutdown.
     */
    internal val debugRtc: RtcEngine?
        get() = rtc

    /** 最近一次 setAINSMode 的返回值(诊断用)。 */
    internal var debugAinsRc: Int? = null
        private set

    /**
     * Returns true straight away when a live engine already uses this appId. A different appId
     * tears the old one down first: prepare("a") then prepare("b") bumps the counter once in
     * shutdown and once here.
     */
    override fun prepare(appId: String): Boolean {
        if (rtc != null && this.appId == appId) return true
        shutdown()
        // Bumped after shutdown's own bump, so the old engine's pending destroy completion no
        // longer matches and cannot clear the flag this prepare sets.
        val gen = ++lifecycle
        val config = RtcEngineConfig().apply {
            mContext = app
            mAppId = appId
            mEventHandler = Events(gen)
            mChannelProfile = audio.channelProfile
            mAudioScenario = audio.audioScenario
            // 引擎日志写进应用私有缓存目录,在创建前随配置一并生效。
            mLogConfig = RtcEngineConfig.LogConfig().apply {
                // The log lives at cache/agora/agorasdk.log; mkdirs is harmless when the directory
                // already exists.
                filePath = File(File(app.cacheDir, "agora").apply { mkdirs() }, "agorasdk.log")
                    .absolutePath
                fileSizeInKB = 256
                level = audio.logLevel
            }
        }
        val engine = try {
            RtcEngine.create(config)
        } catch (e: Throwable) {
            // SDK 初始化抛出的任何异常统一降级为失败。
            Log.w(TAG, "RtcEngine.create 失败: ${e.javaClass.simpleName}: ${e.message}")
            // 无引擎即无音频会话可保持,复位标志(旧引擎的 destroy 回调已因换号失配)。
            IntercomAudioHold.isHeld = false
            // Reported through post, so the sink hears of the failure on the main thread and only
            // if no later prepare or shutdown has run.
            post(gen) { it.engineRoute("引擎创建失败:${e.javaClass.simpleName}") }
            return false
        }
        engine.enableAudio()
        engine.setAudioProfile(audio.audioProfile)
        engine.setDefaultAudioRoutetoSpeakerphone(audio.defaultToSpeaker)
        // Turns on the callbacks that onAudioVolumeIndication below converts.
        engine.enableAudioVolumeIndication(300, 3, false)
        // 降噪返回值只记录并进连接日志,不据此改变引擎状态。
        val ains = engine.setAINSMode(true, audio.ainsMode)
        debugAinsRc = ains
        // Extra parameter strings are applied in list order, after the fixed settings.
        for (parameters in audio.extraParameters) engine.setParameters(parameters)
        // The handle is stored only after configuration, so the early-return check in prepare sees
        // only a fully set-up engine.
        this.rtc = engine
        this.appId = appId
        IntercomAudioHold.isHeld = true
        post(gen) {
            it.engineRoute(
                "引擎已建 · SDK ${RtcEngine.getSdkVersion()} · " +
                    "降噪返回 $ains",
            )
        }
        return true
    }

    /**
     * Returns the SDK's join result, or -7 when prepare has not produced an engine.
     */
    override fun join(token: String?, channel: String, account: String): Int {
        val engine = rtc ?: return -7
        val options = ChannelMediaOptions().apply {
            publishMicrophoneTrack = true
            autoSubscribeAudio = true
            autoSubscribeVideo = false
            clientRoleType = 1
            channelProfile = audio.channelProfile
            enableAudioRecordingOrPlayout = true
        }
        // Joins by account string; the SDK assigns the integer uid, which comes back through
        // onJoinChannelSuccess.
        return engine.joinChannelWithUserAccount(token, channel, account, options)
    }

    /**
     * Like the setters below, this does nothing when no engine exists.
     */
    override fun leave() {
        rtc?.leaveChannel()
    }

    override fun renew(token: String) {
        rtc?.renewToken(token)
    }

    override fun setMicMuted(muted: Boolean) {
        rtc?.muteLocalAudioStream(muted)
    }

    override fun setCaptureEnabled(on: Boolean) {
        rtc?.enableLocalAudio(on)
    }

    /**
     * The opaque uid is turned back into the SDK's integer form before the call.
     */
    override fun setRemoteMuted(uid: Long, muted: Boolean) {
        rtc?.muteRemoteAudioStream(IntercomUid.toSdk(uid), muted)
    }

    /**
     * Returns null when there is no engine, when the lookup returns non-zero, or when the stored
     * account is empty.
     */
    override fun account(ofUid: Long): String? {
        val engine = rtc ?: return null
        val info = UserInfo()
        if (engine.getUserInfoByUid(IntercomUid.toSdk(ofUid), info) != 0) return null
        return info.userAccount?.takeIf { it.isNotEmpty() }
    }

    /**
     * The channel, token and interval are passed straight into the echo-test configuration;
     * returns -7 without an engine.
     */
    override fun startEchoTest(channelId: String, token: String?, intervalSeconds: Int): Int {
        val engine = rtc ?: return -7
        return engine.startEchoTest(EchoTestConfiguration(null, true, false, token, channelId, intervalSeconds))
    }

    override fun stopEchoTest(): Int = rtc?.stopEchoTest() ?: -7

    /**
     * The handle and appId are cleared before the asynchronous destroy, so calls made meanwhile
     * find no engine.
     */
    override fun shutdown() {
        if (rtc == null) {
            IntercomAudioHold.isHeld = false // 无引擎即无音频会话可释放,复位标志
            return
        }
        rtc = null
        appId = null
        val gen = ++lifecycle // 先换号:destroy 异步期间句柄已空,任何迟到回调都失配被舍弃
        // destroy 异步释放;完成后回主线程,世代号未变时才复位标志。
        RtcEngine.destroy {
            // Clears the flag only if no prepare or shutdown has bumped the counter since this
            // shutdown.
            main.post { if (lifecycle == gen) IntercomAudioHold.isHeld = false }
        }
    }

    /** 事件放行:切主线程→世代号核对→交 sink;核对失败即舍弃。 */
    private fun post(gen: Int, body: (IntercomEngineSink) -> Unit) {
        // The generation is compared when the runnable runs, not when it is posted, so a shutdown
        // queued in between still drops the event.
        main.post { if (gen == lifecycle) sink?.let(body) }
    }

    /** 把 SDK 回调转成统一事件,并带上创建时的世代号。 */
    private inner class Events(private val gen: Int) : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            // The uid is converted on the SDK thread; only the sink call moves to the main thread.
            val reported = IntercomUid.fromSdk(uid)
            post(gen) { it.engineJoined(reported) }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            val mapped = IntercomMapping.conn(state)
            val cause = IntercomMapping.reason(reason)
            post(gen) { it.engineConnection(mapped, cause) }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            val reported = IntercomUid.fromSdk(uid)
            post(gen) { it.engineRemoteJoined(reported) }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            val reported = IntercomUid.fromSdk(uid)
            post(gen) { it.engineRemoteLeft(reported) }
        }

        override fun onUserInfoUpdated(uid: Int, userInfo: UserInfo?) {
            // A null or empty account produces no event.
            val name = userInfo?.userAccount?.takeIf { it.isNotEmpty() } ?: return
            val reported = IntercomUid.fromSdk(uid)
            post(gen) { it.engineAccount(reported, name) }
        }

        override fun onAudioVolumeIndication(
            speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?,
            totalVolume: Int,
        ) {
            // A null speakers array becomes an empty list, so the sink still gets a volume update.
            val mapped = (speakers ?: emptyArray()).map {
                IntercomVolume(IntercomUid.fromSdk(it.uid), it.volume)
            }
            post(gen) { it.engineVolumes(mapped) }
        }

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            val reported = IntercomUid.fromSdk(uid)
            val mapped = IntercomMapping.remoteAudio(state)
            post(gen) { it.engineRemoteAudio(reported, mapped) }
        }

        /**
         * The SDK's token argument is not passed on; the sink is only told that renewal is due.
         */
        override fun onTokenPrivilegeWillExpire(token: String?) = post(gen) { it.engineTokenWillExpire() }

        override fun onRequestToken() = post(gen) { it.engineRequestToken() }

        override fun onError(err: Int) = post(gen) { it.engineError(err) }

        override fun onAudioRouteChanged(routing: Int) {
            // The route code is turned into a readable name and sent through the same status
            // channel as the engine messages.
            val name = IntercomMapping.routeName(routing)
            post(gen) { it.engineRoute("音频出口 → $name") }
        }
    }

    private companion object {
        const val TAG = "wt-intercom"
    }
}
