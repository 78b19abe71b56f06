/*
 * Abstracts the voice engine: prepare it with an app id, join a channel or start an echo test with
 * a token, renew the token, then leave, and receive events through sink.
 */
package cn.galnevia.app.rally.intercom

interface IntercomEngine {
    fun prepare(appId: String): Boolean
    fun account(ofUid: Long): String?
    fun join(token: String?, channel: String, account: String): Int
    fun renew(token: String)
    fun leave()
    fun setMicMuted(muted: Boolean)
    fun setCaptureEnabled(on: Boolean)
    fun setRemoteMuted(uid: Long, muted: Boolean)
    fun startEchoTest(channelId: String, token: String?, intervalSeconds: Int): Int
    fun stopEchoTest(): Int
    fun shutdown()
    var sink: IntercomEngineSink?
}
