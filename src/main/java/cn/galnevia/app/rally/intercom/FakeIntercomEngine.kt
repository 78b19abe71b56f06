/*
 * Stands in for the audio engine in tests. Each control call is appended to calls as a string and
 * only changes local fields. The emit functions push events into whatever sink is set and do
 * nothing when sink is null. join, startEchoTest and stopEchoTest return -7 until prepare has
 * succeeded. shutdown clears prepared, so those calls return -7 again until the next successful
 * prepare. prepareOk, joinRc and echoRc are read on every call and keep their values until a test
 * changes them.
 */
package cn.galnevia.app.rally.intercom

/**
 * 测试 / preview 用 [IntercomEngine] 替身。不加载 Agora、不发起任何网络。
 *
 * ## 可置状态
 *  - [prepareOk] / [joinRc] / [echoRc] —— 下一次调用的“返回码” —— 模拟成功或失败。
 *  - [captureOn]、[micMuted]、[echoRunning]、[remoteMuted] —— 引擎实际状态；
 *    断言各 setter 真正落地。
 *
 * [leave] 不触发 sink 回调。被动断开由测试通过 [emitConnection] 显式模拟。
 */
class FakeIntercomEngine(
    /** 下一次 [prepare] 是否返回 true。 */
    var prepareOk: Boolean = true,
    /** 下一次 [join] 的返回码。 */
    var joinRc: Int = 0,
    /** 下一次 [startEchoTest] 的返回码。 */
    var echoRc: Int = 0,
) : IntercomEngine {
    override var sink: IntercomEngineSink? = null

    var prepared = false
        private set
    var inChannel = false
        private set
    var echoRunning = false
        private set

    // ---- 状态可观测 ----
    var captureOn = true
        private set
    var micMuted = false
        private set
    /**
     * Holds the uids muted through setRemoteMuted. Muting the same uid twice leaves one entry.
     */
    val remoteMuted = mutableSetOf<Long>()
    /**
     * Filled directly by tests. account() only reads from it, and emitAccount does not write to
     * it.
     */
    val accounts = mutableMapOf<Long, String>()
    var lastToken: String? = null
        private set

    /** 调用顺序记账，例如 `prepare(appId)`、`join(channel/account)`、`leave`。 */
    val calls = mutableListOf<String>()

    override fun prepare(appId: String): Boolean {
        calls += "prepare($appId)"
        if (!prepareOk) return false
        prepared = true
        return true
    }

    override fun join(
        token: String?,
        channel: String,
        account: String,
    ): Int {
        // The call is logged before the prepared check, so rejected joins still show up in calls.
        calls += "join($channel/$account)"
        // 未 prepare 时返回 -7
        if (!prepared) return -7
        // The token is stored for every prepared join, even when joinRc is nonzero. inChannel
        // turns true only when joinRc is 0.
        lastToken = token
        if (joinRc == 0) inChannel = true
        return joinRc
    }

    override fun leave() {
        calls += "leave"
        // No prepared check here, and the sink is not notified; passive disconnects come only from
        // emitConnection.
        inChannel = false
    }

    override fun renew(token: String) {
        calls += "renew"
        // Like leave, renew skips the prepared check and leaves inChannel unchanged.
        lastToken = token
    }

    override fun setMicMuted(muted: Boolean) {
        calls += "mic($muted)"
        micMuted = muted
    }

    override fun setCaptureEnabled(on: Boolean) {
        calls += "capture($on)"
        captureOn = on
    }

    override fun setRemoteMuted(
        uid: Long,
        muted: Boolean,
    ) {
        calls += "remoteMute($uid,$muted)"
        if (muted) remoteMuted += uid else remoteMuted -= uid
    }

    override fun account(ofUid: Long): String? = accounts[ofUid]

    override fun startEchoTest(
        channelId: String,
        token: String?,
        intervalSeconds: Int,
    ): Int {
        calls += "echoStart($channelId,$intervalSeconds)"
        if (!prepared) return -7
        lastToken = token
        // As with join, lastToken is stored even when echoRc makes the start fail.
        if (echoRc == 0) echoRunning = true
        return echoRc
    }

    override fun stopEchoTest(): Int {
        calls += "echoStop"
        if (!prepared) return -7
        // Returns 0 whenever the engine is prepared, even if no echo test was running.
        echoRunning = false
        return 0
    }

    override fun shutdown() {
        calls += "shutdown"
        // captureOn, micMuted, remoteMuted and lastToken keep their values across shutdown.
        prepared = false
        inChannel = false
        echoRunning = false
    }

    // ---- 仿真桥（测试调） ----

    fun emitJoined(uid: Long) {
        sink?.engineJoined(uid)
    }

    fun emitConnection(
        c: IntercomConn,
        r: IntercomConnReason = IntercomConnReason.None,
    ) {
        sink?.engineConnection(c, r)
    }

    fun emitRemoteJoined(uid: Long) {
        sink?.engineRemoteJoined(uid)
    }

    fun emitRemoteLeft(uid: Long) {
        sink?.engineRemoteLeft(uid)
    }

    fun emitAccount(
        uid: Long,
        account: String,
    ) {
        sink?.engineAccount(uid, account)
    }

    fun emitVolumes(vararg v: IntercomVolume) {
        sink?.engineVolumes(v.toList())
    }

    fun emitRemoteAudio(
        uid: Long,
        state: IntercomRemoteAudio,
    ) {
        sink?.engineRemoteAudio(uid, state)
    }

    fun emitTokenWillExpire() {
        sink?.engineTokenWillExpire()
    }

    fun emitRequestToken() {
        sink?.engineRequestToken()
    }

    fun emitError(code: Int) {
        sink?.engineError(code)
    }

    fun emitRoute(text: String) {
        sink?.engineRoute(text)
    }
}
