/*
 * Shows the ride summary after arrival: a scrolling body with ride data, the trip photo grid and
 * the first-ride claim row, above a pinned bottom bar with a finish button and a share button.
 * Remembered flags such as showShareSheet and showUnsaved decide which sheet or dialog is drawn
 * after the main column. Share sheets use the recorded track first, then the navigation capture,
 * and otherwise a card built from the destination name, km and duration. The back gesture and the
 * finish button both use one leave lambda, which can pass through the unsaved-photos dialog before
 * onDone.
 */
package cn.galnevia.app.ui.navi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.CrashScreenMark
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.share.FirstRideShareSheet
import cn.galnevia.app.ui.share.NavCardShareSheet
import cn.galnevia.app.ui.share.PhotoPanelArgs
import cn.galnevia.app.ui.share.RideCardData
import cn.galnevia.app.ui.share.RideCardKind
import cn.galnevia.app.ui.share.RideCardShareSheet
import cn.galnevia.app.ui.share.SavedCardShareSheet
import cn.galnevia.app.ui.share.ShareLink
import cn.galnevia.app.ui.share.UnsavedPhotosDialog
import cn.galnevia.app.ui.share.rememberTripCamera
import cn.galnevia.app.ui.share.trackShareLink
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.ElevationCardBody
import cn.galnevia.app.ui.tracks.NavRideCapture
import cn.galnevia.app.ui.tracks.RideMotionSection
import kotlinx.coroutines.launch

// 抵达终点后的结算页：骑行数据区 + 底栏；转向没走完则标题标「未完成」。
@Composable
internal fun ArrivalSummaryScreen(
    destName: String, finished: Boolean, hasTrackPending: Boolean,
    km: Int, durationSec: Int, savedId: String?, routeName: String?,
    track: RecordedTrack? = null,
    points: List<TrackPoint> = emptyList(),
    onDone: () -> Unit,
    onLogin: (() -> Unit)? = null,
    /** 首骑认领模型；抵达后自动认领 + 页内卡片分享底单 */
    firstRideModel: FirstRideClaimModel? = null,
    /** 抵达摘要分享卡数据；无有效骑行数据时不出分享。 */
    rideCapture: NavRideCapture? = null,
    /** 本趟骑行的照片 id：摘要页拍的照片写进该骑行。 */
    tripId: String? = null,
    /** 为 true 时离开前处理本趟照片（有未保存的先提示）。 */
    saved: Boolean = false,
) {
    CrashScreenMark(CrashHandler.Screen.SUMMARY, true)
    // A saved id only counts once no track is pending; a null savedId2 hides the bottom bar and
    // drops the first-ride claim.
    val savedId2 = if (!hasTrackPending) savedId else null
    // A capture whose hasRideData is false counts as absent, so it gets neither the data block nor
    // the navigation share card.
    val rideCaptureReady = rideCapture?.takeIf { it.hasRideData }
    val hasRide = track != null || rideCaptureReady != null
    // The recorded track's title wins; without one, the destination name is used, with a suffix
    // when the route is unfinished, e.g. destName "X" and finished false give "X(未完成)".
    val title = track?.title
        ?: if (finished) destName else "$destName(未完成)"
    var shareStep by remember { mutableIntStateOf(0) }
    var savedName by remember { mutableStateOf<String?>(null) }
    var loginPrompted by remember { mutableStateOf(false) }
    var showShareSheet by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // 首骑认领：只挂在 done + 有成版的页上
    val claim = firstRideModel?.takeIf { finished && !hasTrackPending && savedId2 != null }
    var sharingFirst by remember { mutableStateOf(false) }
    // Keyed on the claim instance, so start runs when a claim first appears and again only if a
    // different model is passed.
    LaunchedEffect(claim) { claim?.start() }
    // 认领流程要求登录时转交给登录入口
    LaunchedEffect(claim?.loginWanted) {
        // The flag is cleared before onLogin so that this effect does not fire again for the same
        // request; with no onLogin, the request is consumed and nothing else happens.
        if (claim?.loginWanted == true) { claim.loginWanted = false; onLogin?.invoke() }
    }
    val context = LocalContext.current
    val camera = rememberTripCamera(tripId)
    var photoShareAt by remember { mutableStateOf<Long?>(null) }
    var showUnsaved by remember { mutableStateOf(false) }
    // 离开：有未保存照片先弹确认，否则清掉本趟照片容器后返回
    val leave: () -> Unit = {
        if (saved && tripId != null && TripPhotoStore.unsavedCount(tripId) > 0) showUnsaved = true else { if (saved) TripPhotoStore.deleteTrip(tripId); onDone() }
    }
    // The system back gesture takes the same path as the finish button, so it also cannot skip the
    // unsaved-photo prompt.
    BackHandler(onBack = leave)
    // True when onLogin exists and the user is either logged out or has already been prompted. For
    // example, a logged-in user who has not been prompted gets false.
    val canLogin = !(ProfileStore.isLoggedIn() && !loginPrompted) && onLogin != null
    // Besides finished, savedId2 and shareStep, the login clause holds when the user is logged in
    // and not yet prompted, or when onLogin is supplied. A logged-out user with no onLogin hides
    // the bar.
    val barVisible = finished && savedId2 != null && shareStep != 2 &&
        ((ProfileStore.isLoggedIn() && !loginPrompted) || canLogin)
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg)
            .safeDrawingPadding()
    ) {
        // weight(1f) gives the scrolling body all the height left above the bottom bar.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = cn.galnevia.app.ui.common.WtMetrics.page)
            ) {
                // 骑行数据：海拔 → 运动 → 最高速
                if (rideCaptureReady != null) {
                    Spacer(Modifier.height(10.dp))
                    NavRideDataBlock(rideCaptureReady)
                    Spacer(Modifier.height(10.dp))
                    Spacer(Modifier.height(28.dp))
                }
                // 照片宫格写进 tripId 那份骑行
                if (tripId != null) {
                    Spacer(Modifier.height(10.dp))
                    // The camera from rememberTripCamera is tied to tripId, so photos taken here
                    // land in this trip's container; cameraMute is set on.
                    cn.galnevia.app.ui.share.PinnedPhotosSection(tripId, camera, cameraMute = true)
                }
                // 首骑认领：带牌认领（卡片分享）
                if (claim != null && claim.phase is FirstRideClaimPhase.Won) {
                    Spacer(Modifier.height(20.dp))
                    // The label joins the name and the destination with "×" and then the formatted
                    // distance, e.g. name "A" and destName "B" give "A×B" plus Fmt.rideKm(km). A
                    // null or blank name drops the prefix.
                    cn.galnevia.app.ui.share.FirstRideRow(claim, { name -> if (!name.isNullOrBlank()) "${name}×$destName${Fmt.rideKm(km)}" else "$destName${Fmt.rideKm(km)}" }, rideGrid = true)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        // 底栏
        PinnedBottomBar(scrollState) {
            if (barVisible) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = cn.galnevia.app.ui.common.WtMetrics.page, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    PressableSurface(
                        cornerRadius = 12.dp,
                        idleBackground = AppColors.lift,
                        idleShadowElevation = 0.dp,
                        borderColor = cn.galnevia.app.ui.theme.Tok.Hairline,
                        onClick = leave,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("完成", modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            color = AppColors.ink, style = WtType.body,
                            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                            maxLines = 1, softWrap = false)
                    }
                    // 有骑行数据（成版或导航侧版）才出「生成分享卡」
                    if (hasRide) {
                        PressableSurface(
                            cornerRadius = 12.dp,
                            pressedScale = 0.985f,
                            pressedBorder = cn.galnevia.app.ui.theme.Tok.GreenRim,
                            idleBackground = cn.galnevia.app.ui.theme.Tok.GreenFill,
                            idleShadowElevation = 1.dp,
                            borderColor = cn.galnevia.app.ui.theme.Tok.GreenRim,
                            onClick = { showShareSheet = true },
                            modifier = Modifier.weight(1f)
                        ) {
                            Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically) {
                                Text("生成分享卡", color = AppColors.green,
                                    style = WtType.body, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                                    maxLines = 1, softWrap = false)
                            }
                        }
                    }
                }
            }
        }
    }
    // 首骑认领：命中后的庆祝弹层 + 首骑卡分享
    if (claim != null) {
        // The celebration overlay stays while claim.celebrate is non-null, and dismissing it
        // clears that field.
        claim.celebrate?.let { info -> FirstRideCelebration(claim, info, routeName ?: destName) { claim.celebrate = null } }
        if (sharingFirst) {
            val won = claim.phase as? FirstRideClaimPhase.Won
            FirstRideShareSheet(
                claim.routeId,
                // 路线名跟着这趟的版名，没有时退到终点名
                routeName ?: destName,
                FirstRideDate.text(won?.firstRide?.date),
                claim.detail,
                { sharingFirst = false },
            )
        }
    }
    // A recorded track takes precedence over the navigation capture. When neither exists the flag
    // can be true but no sheet is composed.
    if (showShareSheet && track != null) {
        SavedCardShareSheet(track, points, trackShareLink(track, null)) { showShareSheet = false }
    } else if (showShareSheet && rideCaptureReady != null) {
        NavCardShareSheet(rideCaptureReady, title, tripId) { showShareSheet = false }
    }
    photoShareAt?.let { at ->
        if (track != null) {
            SavedCardShareSheet(track, points, trackShareLink(track, null), at) { photoShareAt = null }
        } else if (rideCaptureReady == null) {
            // 无轨迹版：用终点名 + 里程/时长拼一张分享卡
            val startedAt = remember { System.currentTimeMillis() }
            // startedAt is remembered once, so the card time stays fixed across recompositions.
            // startMs goes back by the duration, e.g. 600 s gives startedAt minus 600000 ms.
            val card = remember(destName, km, durationSec) {
                RideCardData(
                    kind = RideCardKind.SAVED,
                    title = destName, atMs = startedAt,
                    distanceM = km, durationS = durationSec,
                    avgSpeedKmh = cn.galnevia.app.data.TrackMath.avgKmh(km, durationSec), ascentM = 0, maxSpeedKmh = 0,
                    startMs = startedAt - durationSec * 1000L,
                )
            }
            RideCardShareSheet(
                data = card,
                link = ShareLink.landing(destName + " · " + Fmt.rideKm(km)),
                onClose = { photoShareAt = null },
                args = PhotoPanelArgs(tripId, at, true),
            )
        } else {
            NavCardShareSheet(rideCaptureReady, title, tripId, at) { photoShareAt = null }
        }
    }
    if (showUnsaved && tripId != null) {
        // The count is read while the dialog composes, so it reflects photos saved or taken up to
        // that point.
        val n = TripPhotoStore.unsavedCount(tripId)
        UnsavedPhotosDialog(n, onSaveThenLeave = {
            showUnsaved = false
            scope.launch {
                cn.galnevia.app.ui.share.saveTripToAlbum(context, tripId)
                onDone()
            }
        }, onLeave = { TripPhotoStore.deleteTrip(tripId); onDone() }, onStay = { showUnsaved = false })
    }
}

// 抵达摘要 —— 骑行数据单块。
@Composable
internal fun NavRideDataBlock(cap: NavRideCapture) {
    // Stacks a heading, an optional elevation card, the motion section and an optional top-speed
    // card, spaced 10 dp apart.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("骑行数据", Modifier.fillMaxWidth().padding(start = 4.dp),
            color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The elevation card is drawn only when the capture has a profile, and it uses the
        // capture's ascent figure.
        cap.profile?.let { ElevationCardBody(it, cap.ascentM) }
        RideMotionSection(cap.points, 0.dp)
        // 最高速卡片
        if (cap.maxSpeedKmh > 0) {
            WtCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("最高速", color = AppColors.ink, style = WtType.body)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                        // The tabular-figures feature ("tnum") keeps digit widths equal, so the
                        // speed value lines up beside its unit label.
                        Text("${cap.maxSpeedKmh}", color = AppColors.ink,
                            style = WtType.body.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"))
                        Text("km/h", color = AppColors.sub, style = WtType.caption)
                    }
                }
            }
        }
    }
}
