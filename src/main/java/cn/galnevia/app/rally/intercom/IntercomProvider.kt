/*
 * Holds one process-wide RallyIntercom, built on the first get under double-checked locking and
 * wired to the Agora engine, API credential and report sources, remote config, login state and the
 * microphone check. peek and the two forwarding calls never build the hub. They act only once get
 * has run, and they run hub calls on the main thread.
 */
package cn.galnevia.app.rally.intercom

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.NaviDebug

/** 进程级对讲中枢槽，首次 [get] 时懒创建 [RallyIntercom]。 */
object IntercomProvider {
    /**
     * Volatile so that the unlocked read in get sees an instance published by another thread.
     */
    @Volatile
    private var instance: RallyIntercom? = null

    fun get(context: Context): RallyIntercom =
        instance ?: synchronized(this) {
            instance ?: run {
                // The application context is kept instead of the caller's, so the long-lived hub
                // does not hold an Activity.
                val app = context.applicationContext
                // The micStatus lambda below reports only GRANTED or UNDETERMINED, never DENIED.
                RallyIntercom(
                    engine = AgoraIntercomEngine(app),
                    source = ApiIntercomCredentialSource(),
                    clock = SystemIntercomClock(),
                    foreground = AndroidIntercomForeground(app),
                    serverOn = { RemoteConfig.rallyVoice },
                    loggedIn = { ProfileStore.isLoggedIn() },
                    micStatus = {
                        if (IntercomMic.granted(app)) IntercomMicStatus.GRANTED
                        else IntercomMicStatus.UNDETERMINED
                    },
                    reporter = ApiIntercomReporter(),
                    log = { NaviDebug.note(it) },
                ).also { instance = it }
            }
        }

    /** 取已建中枢、绝不创建。 */
    fun peek(): RallyIntercom? = instance

    /** 中枢已建时才在主线程递达。 */
    fun noteRideGone(rideId: String, reason: IntercomLeaveReason) {
        instance?.let { onMain { it.noteRideGone(rideId, reason) } }
    }

    /** 登出：中枢已建时在主线程以 [IntercomLeaveReason.LoggedOut] 离开。 */
    fun leaveOnLogout() {
        instance?.let { onMain { it.leave(IntercomLeaveReason.LoggedOut) } }
    }

    // 已在主线程则直接执行，否则投递到主线程。
    private fun onMain(block: () -> Unit) {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) block() else Handler(main).post(block)
    }
}
