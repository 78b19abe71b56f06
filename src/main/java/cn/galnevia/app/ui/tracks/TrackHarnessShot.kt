package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.galnevia.app.rally.intercom.IntercomSelfCheckHarness
import cn.galnevia.app.ui.clubs.AvatarOthersHarness
import cn.galnevia.app.ui.clubs.ClubHarness
import cn.galnevia.app.ui.clubs.RoutePhotoStatesHarness
import cn.galnevia.app.ui.common.ButtonLabelHarness
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.ErrorStateHarness
import cn.galnevia.app.ui.createroute.CreateRouteHarness
import cn.galnevia.app.ui.createroute.PlanFailureHarness
import cn.galnevia.app.ui.detail.CheckinsHarness
import cn.galnevia.app.ui.detail.FirstRideCardHarness
import cn.galnevia.app.ui.detail.FirstRideDetailHarness
import cn.galnevia.app.ui.detail.OffroadDetailHarness
import cn.galnevia.app.ui.detail.OutlineCardHarness
import cn.galnevia.app.ui.detail.RouteFactsDetailHarness
import cn.galnevia.app.ui.detail.SegmentRowsHarness
import cn.galnevia.app.ui.discover.DiscoverCardsHarness
import cn.galnevia.app.ui.discover.DiscoverFilterHarness
import cn.galnevia.app.ui.discover.DiscoverHarness
import cn.galnevia.app.ui.discover.RouteAttrHarness
import cn.galnevia.app.ui.map.CompassGlyphHarness
import cn.galnevia.app.ui.map.DepartureHarness
import cn.galnevia.app.ui.map.HomePinsHarness
import cn.galnevia.app.ui.map.LocateGlyphHarness
import cn.galnevia.app.ui.map.MapPickHarness
import cn.galnevia.app.ui.map.StartFixProbeHarness
import cn.galnevia.app.ui.map.StartRowHarness
import cn.galnevia.app.ui.map.WeatherChipHarness
import cn.galnevia.app.ui.me.AccountStatusHarness
import cn.galnevia.app.ui.me.AchievementsHarness
import cn.galnevia.app.ui.me.CloudSyncHarness
import cn.galnevia.app.ui.me.GarageHarness
import cn.galnevia.app.ui.me.GaragePhotoHarness
import cn.galnevia.app.ui.me.GiftCodesHarness
import cn.galnevia.app.ui.me.MeHarness
import cn.galnevia.app.ui.me.MembershipColdCacheHarness
import cn.galnevia.app.ui.me.MembershipHarness
import cn.galnevia.app.ui.me.NaviVoiceHarness
import cn.galnevia.app.ui.me.OfflineMapLapsedHarness
import cn.galnevia.app.ui.me.PaywallHarness
import cn.galnevia.app.ui.me.PhoneBindHarness
import cn.galnevia.app.ui.me.PhotoCropHarness
import cn.galnevia.app.ui.me.ProfileHarness
import cn.galnevia.app.ui.me.SavedRouteHarness
import cn.galnevia.app.ui.me.SessionBannedHarness
import cn.galnevia.app.ui.me.SessionConflictHarness
import cn.galnevia.app.ui.me.SessionRevokedHarness
import cn.galnevia.app.ui.me.SettingsHarness
import cn.galnevia.app.ui.me.VehiclePickerHarness
import cn.galnevia.app.ui.me.VehiclePickerStateHarness
import cn.galnevia.app.ui.nav.AlongHarness
import cn.galnevia.app.ui.nav.CandidatesHarness
import cn.galnevia.app.ui.nav.CandidatesWalkHarness
import cn.galnevia.app.ui.nav.HoldFlowHarness
import cn.galnevia.app.ui.nav.MotoGateHarness
import cn.galnevia.app.ui.nav.SegmentReviewHarness
import cn.galnevia.app.ui.navi.FinalEndCardHarness
import cn.galnevia.app.ui.navi.FirstRideArrivalHarness
import cn.galnevia.app.ui.navi.FirstRideResumeHarness
import cn.galnevia.app.ui.navi.FirstRideShareHarness
import cn.galnevia.app.ui.navi.FirstRideWinHarness
import cn.galnevia.app.ui.navi.NaviExitSheetHarness
import cn.galnevia.app.ui.navi.NaviExitSheetLiveHarness
import cn.galnevia.app.ui.navi.NaviExitSheetQuietHarness
import cn.galnevia.app.ui.navi.NaviHarness
import cn.galnevia.app.ui.navi.RelayBannerHarness
import cn.galnevia.app.ui.navi.SupplyCapsuleHarnessContent
import cn.galnevia.app.ui.notifications.NotificationsHarness
import cn.galnevia.app.ui.onboarding.PrivacyConsentScreen
import cn.galnevia.app.ui.rides.RideCommentsHarness
import cn.galnevia.app.ui.rides.RouteLinkHarness
import cn.galnevia.app.ui.share.FootprintShareHarness
import cn.galnevia.app.ui.share.PhotoCardHarness
import cn.galnevia.app.ui.share.RideShareHarness
import cn.galnevia.app.ui.share.RouteShareHarness
import cn.galnevia.app.ui.share.ShareFooterHarness
import kotlinx.coroutines.delay

/**
 * 调试截图入口(intent `shot`):按截图名分派到各 harness。
 *
 * 截图名是「家族-状态」:家族选 harness,状态(没有时取 seed)交给它;harness 自己的 kind 已带
 * 家族前缀的(photocard-…、giftcodes-…、routegen-…、gate…、segreview…、hold…、
 * candidates…、along…/dest…、vehiclepicker…、discover…、plan…、intercom…)整名交过去。
 * 名尾的 -collapsed / -drag 只给骑行卡片夹具用,分派前去掉。[seed] 来自 doc/seed/fix,
 * [step] 来自 rev;[after] 非空时,过 [afterMs] 毫秒换成名为 after 的截图(约伴对讲自检除外,
 * 它把 after 当触发方式)。未知名字什么也不画。
 */
@Composable
fun TrackHarness(mode: String, step: Int, seed: String?, after: String?, afterMs: Long) {
    var shown by remember(mode) { mutableStateOf(mode.removeSuffix("-drag").removeSuffix("-collapsed")) }
    if (after != null && !shown.startsWith("intercom")) {
        LaunchedEffect(mode, after) { delay(afterMs); shown = after }
    }
    val shot = shown
    val family = shot.substringBefore('-')
    // The state after the family, else the seed, else empty: e.g. "record-stopped" gives "stopped".
    val state = shot.substringAfter('-', "").ifEmpty { seed.orEmpty() }
    when {
        // Harnesses whose own kinds carry the family get the whole name.
        family == "photocard" -> PhotoCardHarness(shot)
        family == "giftcodes" -> GiftCodesHarness(shot)
        family == "routegen" -> CreateRouteHarness(shot)
        family == "plan" || shot.startsWith("planquota") -> PlanFailureHarness(shot)
        shot.startsWith("gate") || shot == "motogatebanned" -> MotoGateHarness(shot)
        shot.startsWith("segreview") -> SegmentReviewHarness(shot)
        shot.startsWith("hold") -> HoldFlowHarness(shot)
        shot == "candidateswalk" -> CandidatesWalkHarness()
        shot.startsWith("candidates") -> CandidatesHarness(shot, seed)
        shot.startsWith("along") || shot.startsWith("dest") || shot == "benefitcards" -> AlongHarness(shot)
        shot == "vehiclepicker" -> VehiclePickerHarness()
        shot.startsWith("vehiclepicker") -> VehiclePickerStateHarness(shot, seed)
        shot.startsWith("discover") && family == shot && shot != "discovercards" && shot != "discoverfilter" -> DiscoverHarness(shot)
        shot.startsWith("intercom") -> IntercomSelfCheckHarness(shot, seed, after)
        shot.startsWith("navivoice") -> NaviVoiceHarness(shot)
        shot.startsWith("phonebind") -> PhoneBindHarness(shot)
        shot == "membershipcoldcache" -> MembershipColdCacheHarness(seed)
        else -> when (family) {
            // 轨迹与行程
            "record" -> TrackRecordHarness(state)
            "recordhost" -> TrackRecordHostHarness()
            "triplog" -> TripLogHarness(state)
            "tripcard" -> TripCardHarness(state)
            "trackrename" -> TrackRenameHarness(state)
            "trackdetail" -> TrackDetailHarness(state)
            "trackpublish" -> TrackPublishHarness(state)
            "trackpause" -> TrackPauseHarness()
            "trackcamera" -> TrackCameraHarness()
            "trackmath" -> TrackMathHarness()
            "trackstore" -> TrackStoreHarness()
            "ridezoom" -> RideZoomHarness()
            "ridelive" -> RideLiveHarness()
            "ridecard" -> RideCardLinkHarness(saved = state == "saved", reauth = state == "reauth", fail = state == "fail")
            "statsgate" -> StatsGateHarness()
            "navcredit" -> NavCreditHarness()
            "elevation" -> ElevationHarness(state)
            "shareoptin" -> ShareOptInHarness(showNavOptIn = state == "nav", hideLocation = state == "hidden")
            // 首页地图
            "mappick" -> MapPickHarness(state)
            "departure" -> DepartureHarness(state)
            "homepins" -> HomePinsHarness()
            "compass" -> CompassGlyphHarness()
            "locate" -> LocateGlyphHarness()
            "startrow" -> StartRowHarness()
            "startfix" -> StartFixProbeHarness()
            "weatherchip" -> WeatherChipHarness()
            // 发现与路线详情
            "discovercards" -> DiscoverCardsHarness()
            "discoverfilter" -> DiscoverFilterHarness()
            "routeattr" -> RouteAttrHarness(state)
            "firstridedetail" -> FirstRideDetailHarness(state)
            "firstridecard" -> FirstRideCardHarness()
            "segmentrows" -> SegmentRowsHarness()
            "checkins" -> CheckinsHarness()
            "routefacts" -> RouteFactsDetailHarness(single = state == "single", brief = state == "brief")
            "offroaddetail" -> OffroadDetailHarness(offroad = state != "outline")
            "outlinecard" -> OutlineCardHarness()
            "createroute" -> CreateRouteHarness(state)
            // 导航
            "navi" -> NaviHarness(
                simulate = state != "real", fakeTeam = state == "team", gather = state == "gather",
                approach = state == "approach", variant = seed,
            )
            "relaybanner" -> RelayBannerHarness(
                approachNotice = state == "approach", restrictionNotice = state == "restriction",
                supplyNotice = state == "supply",
            )
            "supply" -> BoxWithConstraints(Modifier.fillMaxSize()) { SupplyCapsuleHarnessContent(false, state) }
            "supplypanel" -> BoxWithConstraints(Modifier.fillMaxSize()) { SupplyCapsuleHarnessContent(true, state) }
            "finalend" -> FinalEndCardHarness()
            "firstridearrival" -> FirstRideArrivalHarness(state)
            "firstridewin" -> FirstRideWinHarness(state)
            "firstrideshare" -> FirstRideShareHarness()
            "firstrideresume" -> FirstRideResumeHarness(state)
            "naviexit" -> when (state) {
                "live" -> NaviExitSheetLiveHarness()
                "quiet" -> NaviExitSheetQuietHarness()
                else -> NaviExitSheetHarness()
            }
            // 我的
            "membership" -> MembershipHarness(state)
            "offlinemaplapsed" -> OfflineMapLapsedHarness(state)
            "paywall" -> PaywallHarness(state)
            "accountstatus" -> AccountStatusHarness(state)
            "profile" -> ProfileHarness(state)
            "me" -> MeHarness(state)
            "sessionrevoked" -> SessionRevokedHarness()
            "sessionbanned" -> SessionBannedHarness()
            "sessionconflict" -> SessionConflictHarness(rally = state == "rally")
            "savedroute" -> SavedRouteHarness()
            "achievements" -> AchievementsHarness(earned = state == "earned", firstRideDemo = seed)
            "settings" -> SettingsHarness(
                debugUnlocked = state == "unlocked", highRefresh = state == "highrefresh",
                forcePaid = if (state == "paid") true else null,
            )
            "garage" -> GarageHarness(empty = state == "empty")
            "garagephoto" -> GaragePhotoHarness()
            "photocrop" -> PhotoCropHarness(portrait = state == "portrait")
            "cloudsync" -> CloudSyncHarness(state)
            "notifications" -> NotificationsHarness()
            "privacy" -> PrivacyConsentScreen(previouslyAgreedRev = step.takeIf { it > 0 }, onAgree = {}, onDecline = {})
            "errorstate" -> ErrorStateHarness(ErrorKind.entries.firstOrNull { it.name.equals(state, true) } ?: ErrorKind.OTHER)
            "buttonlabel" -> ButtonLabelHarness()
            // 分享
            "routeshare" -> RouteShareHarness()
            "rideshare" -> RideShareHarness()
            "footprintshare" -> FootprintShareHarness()
            "sharefooter" -> ShareFooterHarness()
            // 约伴与俱乐部
            "ridecomments" -> RideCommentsHarness(empty = state == "empty")
            "routelink" -> RouteLinkHarness()
            "club" -> ClubHarness(state)
            "routephotostates" -> RoutePhotoStatesHarness()
            "avatarothers" -> AvatarOthersHarness()
        }
    }
}
