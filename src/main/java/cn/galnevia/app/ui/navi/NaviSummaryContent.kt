/*
 * Compose content for the post-navigation summary. ArrivalSummaryScreen gets its values from the
 * constructor, intent extras and shared session singletons. Its buttons clean up those singletons
 * before finishing the activity. Both login paths reopen MainActivity with the wt_open_login
 * extra; SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task and clears what
 * sits above it instead of stacking another.
 */
package cn.galnevia.app.ui.navi

import android.content.Intent

import androidx.compose.runtime.Composable

import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.ui.common.PhoneBindHost
import cn.galnevia.app.ui.tracks.NavRideCapture
import cn.galnevia.app.ui.tracks.NavRideSession
import cn.galnevia.app.ui.tracks.NavTrackLogger

/**
 * Constructor values are a fixed snapshot of the ride result; distance and duration go out as
 * distanceM and durationS, and cap is passed through unchanged.
 */
internal class NaviSummaryContent(
    private val activity: NaviActivity,
    private val saved: RecordedTrack?,
    private val dest: String,
    private val arrived: Boolean,
    private val distance: Int,
    private val duration: Int,
    private val cap: NavRideCapture?,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // firstRide reads FirstRideSession.current, a plain field rather than Compose state, so a
        // change to it shows only when something else recomposes. onGoLogin ignores the result of
        // parkForLogin, so a claim that cannot resume is just ended. The phone-bind path always
        // ends the claim instead of parking it.
        ArrivalSummaryScreen(
            destName = dest,
            arrived = arrived,
            simulate = activity.simulate,
            distanceM = distance,
            durationS = duration,
            sourceRouteId = activity.intent.getStringExtra("sourceRoute"),
            sourceRouteTitle = activity.intent.getStringExtra("sourceTitle"),
            firstRide = FirstRideSession.current,
            savedTrack = saved,
            recordPoints = NavRideSession.savedPoints,
            // 结束：清掉首骑凭据、骑行会话与 trip 后关闭导航。
            onContinue = { FirstRideSession.end(); NavRideSession.end(); NavTrackLogger.releaseTrip(); activity.finish() },
            // 去登录：先暂存首骑凭据，再回主页打开登录。
            onGoLogin = {
                FirstRideSession.parkForLogin()
                activity.startActivity(Intent(activity, MainActivity::class.java)
                    .putExtra("wt_open_login", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                activity.finish()
            },
            cap = cap,
            // tripId 为空时传 null；仅未保存且 trip 归本次导航所有时才标记。
            tripId = NavTrackLogger.tripId.ifEmpty { null },
            ownsTrip = saved == null && NavTrackLogger.ownsTrip,
        )
        // 绑定手机号入口：丢弃首骑凭据后去登录。
        PhoneBindHost(onGoPhoneLogin = {
            FirstRideSession.end()
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .putExtra("wt_open_login", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            activity.finish()
        })
    }
}
