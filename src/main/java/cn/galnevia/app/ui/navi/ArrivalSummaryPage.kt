/*
 * Builds the end-of-navigation summary page and its helpers. `ArrivalSummaryScreen` derives flags
 * from its inputs (ride data, check-in route, first-ride claim), holds the page's small mutable
 * states, and passes them to the scrolling box content and the bottom bar. It then layers overlays
 * on top: the first-ride celebration, the share sheets and the unsaved-photos dialog.
 * `performCheckin` drives the shared check-in phase number (0 idle, 1 in progress, 2 done, 3
 * failed) that the bottom bar reads. The remaining pieces are the share and finish buttons, the
 * checked-in line and a press-animated surface.
 */
package cn.galnevia.app.ui.navi

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CheckinBody
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.CrashScreenMark
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.share.FirstRideShareSheet
import cn.galnevia.app.ui.share.NavCardShareSheet
import cn.galnevia.app.ui.share.SavedCardShareSheet
import cn.galnevia.app.ui.share.UnsavedPhotosDialog
import cn.galnevia.app.ui.share.rememberTripCamera
import cn.galnevia.app.ui.share.trackShareLink
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.NavRideCapture
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * 导航页的结束 / 到达小结:到达卡、统计、首骑认领、行程照片与骑行数据([ArrivalSummaryBoxContent]),
 * 底部打卡与分享([ArrivalSummaryBottomBar])。模拟导航不给打卡。
 */
@Composable
internal fun ArrivalSummaryScreen(
    destName: String,
    arrived: Boolean,
    simulate: Boolean,
    distanceM: Int,
    durationS: Int,
    sourceRouteId: String?,
    sourceRouteTitle: String?,
    firstRide: FirstRideClaimModel?,
    savedTrack: RecordedTrack?,
    recordPoints: List<TrackPoint>,
    onContinue: () -> Unit,
    onGoLogin: () -> Unit,
    cap: NavRideCapture?,
    tripId: String?,
    ownsTrip: Boolean,
) {
    // Tags the crash handler with the summary screen while this composable is shown.
    CrashScreenMark(CrashHandler.Screen.SUMMARY, true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scroll = rememberScrollState()
    val camera = rememberTripCamera(tripId)
    // A capture without ride data counts as none, so the card share falls back to `savedTrack`.
    val rideData = cap?.takeIf { it.hasRideData }
    // Simulated navigation gets no check-in route id, so every check-in branch below stays off.
    val checkinRid = sourceRouteId?.takeIf { !simulate }
    val canShareCard = rideData != null || savedTrack != null
    // The first-ride claim is offered only on arrival; otherwise `claim` is null and the
    // celebration and share sheet never show.
    val claim = firstRide?.takeIf { arrived }
    // Holds the check-in phase written by `performCheckin`; phase 2 removes the check-in call to
    // action (see `checkinCta`).
    val phase = remember { mutableIntStateOf(0) }
    val needLogin = remember { mutableStateOf(false) }
    val failMsg = remember { mutableStateOf<String?>(null) }
    val sharing = remember { mutableStateOf(false) }
    val sharingFirstRide = remember { mutableStateOf(false) }
    // A nonzero value opens a share sheet that starts from a photo; 0 means no photo share is
    // pending.
    val photoShare = remember { mutableStateOf(0L) }
    var showUnsaved by remember { mutableStateOf(false) }
    // Keyed on the claim instance, so `start()` runs once per claim and not on every
    // recomposition.
    LaunchedEffect(claim) { claim?.start() }
    LaunchedEffect(claim?.loginWanted) {
        // The flag is cleared before navigating to login, so a later recomposition does not send
        // the rider there a second time.
        if (claim?.loginWanted == true) { claim.loginWanted = false; onGoLogin() }
    }
    // 离开:本趟照片归这次导航且有没存进相册的,先问
    val leave: () -> Unit = {
        if (ownsTrip && tripId != null && TripPhotoStore.unsavedCount(tripId) > 0) showUnsaved = true
        else { if (ownsTrip) TripPhotoStore.deleteTrip(tripId); onContinue() }
    }
    // System back goes through the same `leave` path as the Finish button, so the unsaved-photo
    // check applies to both.
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize().background(AppColors.bg).safeDrawingPadding()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The factory returns a content lambda that is invoked at once with the
            // `BoxWithConstraints` scope.
            ArrivalSummaryBoxContent(
                scroll, distanceM, durationS, rideData, savedTrack, claim, tripId, camera,
                canShareCard, arrived, checkinRid, destName, sharingFirstRide, photoShare,
            )(this)
        }
        Column {
            ArrivalSummaryBottomBar(
                arrived = arrived, checkinRid = checkinRid, onLogin = onGoLogin, scope = scope,
                canShareCard = canShareCard, checkinCta = arrived && checkinRid != null && phase.intValue != 2,
                leave = leave, phase = phase, checkinRouteTitle = sourceRouteTitle ?: destName,
                needLogin = needLogin, failMsg = failMsg, sharing = sharing,
            )
        }
    }
    // Dismissing clears `celebrate`, which removes the celebration on the next recomposition.
    claim?.celebrate?.let { info -> FirstRideCelebration(claim, info, sourceRouteTitle ?: destName) { claim.celebrate = null } }
    if (sharingFirstRide.value && claim != null) {
        val won = claim.phase as? FirstRideClaimPhase.Won
        // The date shown comes only from a `Won` phase; any other phase passes null to
        // `FirstRideDate.text`.
        FirstRideShareSheet(claim.routeId, sourceRouteTitle ?: destName, FirstRideDate.text(won?.firstRide?.date), claim.detail,
            { sharingFirstRide.value = false })
    }
    // Maps the 0 sentinel to null, so the sheets see either a real photo value or none.
    val shareAt = photoShare.value.takeIf { it > 0L }
    if (sharing.value || shareAt != null) {
        val close = { sharing.value = false; photoShare.value = 0L }
        // A saved track wins over live ride data. If neither exists, `close()` resets both
        // triggers at once, so nothing stays open.
        if (savedTrack != null) SavedCardShareSheet(savedTrack, recordPoints, trackShareLink(savedTrack, null), shareAt, close)
        else if (rideData != null) NavCardShareSheet(rideData, destName, tripId, shareAt, close)
        else close()
    }
    if (showUnsaved && tripId != null) {
        UnsavedPhotosDialog(
            TripPhotoStore.unsavedCount(tripId),
            onSaveThenLeave = { showUnsaved = false; scope.launch { saveTripAndDelete(context, tripId, onContinue) } },
            onLeave = { TripPhotoStore.deleteTrip(tripId); onContinue() },
            onStay = { showUnsaved = false },
        )
    }
}

/**
 * 打卡这条路线:0 未打 / 1 打卡中 / 2 已打卡 / 3 失败;未登录或会话过期回 [setNeedLogin]。
 */
internal suspend fun performCheckin(
    routeId: String,
    setPhase: (Int) -> Unit,
    setFail: (String?) -> Unit,
    setNeedLogin: (Boolean) -> Unit,
) {
    // The request goes through `PhoneGate.guarded` and carries the current profile nickname; phase
    // 2 is set only if no exception escapes.
    try {
        PhoneGate.guarded { Api.service.checkinRoute(routeId, CheckinBody(ProfileStore.nickname)) }
        setPhase(2)
    } catch (e: CancellationException) {
        // Cancellation resets the phase to idle and is rethrown, so the caller's coroutine still
        // ends as cancelled and does not show a failure.
        setPhase(0)
        throw e
    } catch (e: Exception) {
        // A 401 means the session is missing or expired: the phase returns to 0 and login is
        // requested, so the rider can retry after signing in.
        if (e is HttpException && e.code() == 401) {
            setNeedLogin(true)
            setPhase(0)
        } else {
            // Any other error becomes phase 3 with a message; `apiErrMsg` receives a fallback text
            // for errors it has none for.
            setFail(apiErrMsg(e, "打卡没成功"))
            setPhase(3)
        }
    }
}

/** 「分享骑行成绩」:打卡是主动作时它退为次按钮。 */
internal class ArrivalSummaryShareContent(
    private val checkinCta: Boolean,
    private val onShare: () -> Unit,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        // When check-in is the main action, sharing is demoted to the secondary button style;
        // otherwise it is primary.
        if (checkinCta) WildSecondaryButton("分享骑行成绩", onShare, modifier)
        else WildPrimaryButton("分享骑行成绩", onShare, modifier)
    }
}

/** 「完成」。 */
internal class FinishButtonContent(private val leave: () -> Unit) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        WildSecondaryButton("完成", leave, modifier)
    }
}

/** 打卡成功后替代打卡按钮的一行。 */
@Composable
internal fun CheckinRouteContent(checkinRouteTitle: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = AppColors.brand)
        Text("已打卡「$checkinRouteTitle」,计入你的足迹", color = AppColors.ink, fontSize = 13.sp)
    }
}

/** 按下时略缩小、换描边的面。 */
@Composable
internal fun PressableSurface(
    cornerRadius: Dp,
    idleBackground: Color,
    idleShadowElevation: Dp,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pressedScale: Float = 0.97f,
    pressedBorder: Color = borderColor,
    content: @Composable () -> Unit,
) {
    // A per-composition interaction source feeds the pressed state to both the scale animation and
    // the `Surface`.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Animates between `pressedScale` (default 0.97) and 1 rather than jumping on touch.
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, label = "press")
    Surface(
        onClick = onClick,
        modifier = modifier.scale(scale),
        shape = RoundedCornerShape(cornerRadius),
        color = idleBackground,
        shadowElevation = if (pressed) 0.dp else idleShadowElevation,
        border = BorderStroke(1.dp, if (pressed) pressedBorder else borderColor),
        interactionSource = source,
        content = content,
    )
}
