package cn.galnevia.app.ui.rally

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.apiErrMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RallyViewModel(
    private val rideId: String,
    /** 非空时用这份固定快照;cannedAutoFlow 让这种情况下也能走自动开分享。 */
    private val canned: RallySnapshot? = null,
    private val cannedAutoFlow: Boolean = false,
) {
  /** 导航意图:去集合点 / 跟路线 / 去终点。 */
  enum class RallyNavIntent { MEET, ROUTE, END }

  private var appCtx: Context? = null
  /**
   * SupervisorJob keeps one failed launch from cancelling the others.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  // 导航预备中:正在定位 / 算路线。
  var navPreparing: Boolean by mutableStateOf(false)
    private set
  /** 导航要起的分段;null=没有。 */
  var navPlan: SegmentPlan? by mutableStateOf(null)
    private set
  fun clearNavPlan() {
    navPlan = null
  }

  /**
   * Any single condition counts as decided. A canned snapshot always does, so its navigation never
   * asks for consent.
   */
  private fun getSharingDecided(): Boolean =
    canned != null || getServerSharing() || getPresence() !is RallySharingPresence.NotSharing || RallyLocalStore.sharingAsked(rideId) || getServiceDisabled()

  private var pendingAfterConsent: RallyPostConsent? = null

  /**
   * 记下已问过分享;没在自动开分享时,先试自动开,不行就弹授权。
   * [then] 在授权结束后接着做。
   */
  fun askConsent(then: RallyPostConsent? = null) {
    RallyLocalStore.markSharingAsked(rideId)
    // While an auto-open is running, no dialog is shown and [then] is not stored.
    if (!getAutoOpening()) {
      pendingAfterConsent = then
      if (!tryAutoOpen()) { wantConsent = true; return }
    }
  }

  /**
   * 按账号开了自动开分享、且有任一定位权限时,静默起分享,不弹条款。
   * 起了返回 true;否则返回 false,由调用方弹授权。
   */
  private fun tryAutoOpen(): Boolean {
    val ctx = appCtx ?: return false
    val acct = ProfileStore.accountId
    // A canned snapshot only auto-opens when cannedAutoFlow is set.
    if ((canned != null && !cannedAutoFlow) || acct == null || getServiceDisabled()) return false
    if (!RallyAutoShare.isOn(acct)) return false
    if (!hasAnyLocationPermission(ctx)) return false
    setAutoOpening(true)
    scope.launch {
      try {
        val joined = enterServiceAndJoin(legacyConsentAck = true)
        if (joined) LastFix.locateOnce(ctx)
      } catch (e: Exception) {
        showToast(apiErrMsg(e, "自动开启位置分享失败,请重试"), ToastKind.FAILURE)
      } finally {
        // Reset even on failure, so a later askConsent can try again.
        setAutoOpening(false)
      }
    }
    // Returns true once the join is launched, before its outcome is known. A failure shows a
    // toast, not the consent dialog.
    return true
  }

  /** 系统授权回包:通过就起分享,再吃当时登记的后续事。 */
  fun consentFinished(started: Boolean, ctx: Context) {
    wantConsent = false
    val post = pendingAfterConsent
    // Cleared before dispatching so a repeated callback cannot replay the same follow-up.
    pendingAfterConsent = null
    if (started) {
      RallyLocalStore.clearAutoOpened(rideId)   // 手动开了,清掉自动标记
      setAutoOpened(false)
      didStartSharing(ctx)
    }
    when (post) {
      is RallyPostConsent.Nav -> navIntent = post.intent
      RallyPostConsent.FinalEnd -> confirmFinalEnd = true
      null -> Unit
    }
  }

  fun onAction(kind: RallyActionKind): Boolean = when (kind) {
    RallyActionKind.NAV_MEET -> { requestNav(RallyNavIntent.MEET); true }
    RallyActionKind.NAV_ROUTE -> { requestNav(RallyNavIntent.ROUTE); true }
    RallyActionKind.NAV_END -> { requestNav(RallyNavIntent.END); true }
    RallyActionKind.FOLLOW_MODE -> { ridingMode = true; true }
    RallyActionKind.SET_FINAL_END -> { requestFinalEnd(); true }
    // False means the caller handles this action itself.
    RallyActionKind.DEPART, RallyActionKind.LEAVE, RallyActionKind.FOLLOW, RallyActionKind.CLOSE -> false
  }

  /** 导航入口:分享还没定就先问授权,之后再起导航。 */
  private fun requestNav(next: RallyNavIntent) {
    if (navPreparing || navPlan != null) return
    if (!getSharingDecided()) { askConsent(RallyPostConsent.Nav(next)); return }
    navIntent = next
  }

  /** 终点定稿同样先过授权入口。 */
  fun requestFinalEnd() {
    if (!getSharingDecided()) { askConsent(RallyPostConsent.FinalEnd); return }
    confirmFinalEnd = true
  }

  /**
   * 导航入口:定一次位,按 navIntent 算出分段计划。
   * 无论成败,最后都收掉预备态与意图。
   */
  suspend fun buildNavPlan(ctx: Context) {
    val intent = navIntent ?: return
    // A second request while one is preparing, or while a plan is waiting, is dropped rather than
    // queued.
    if (navPreparing || navPlan != null) { navIntent = null; return }   // 已在准备或已有计划,丢掉这次意图
    val snap = getSnapshot() ?: run { navIntent = null; return }
    navPreparing = true
    try {
      val pt = LastFix.locateOnce(ctx) ?: run {
        showToast("还没拿到你的位置,起不了导航 —— 到开阔处等一会儿,或检查定位开关。", ToastKind.FAILURE)
        // The finally block still runs here, clearing navPreparing and navIntent.
        return
      }
      // A null plan leaves navPlan unset. The helpers show their own toast first.
      val plan = when (intent) {
        RallyNavIntent.MEET -> meetPlan(snap, pt)
        RallyNavIntent.ROUTE -> routePlan(snap, routeStart(snap, pt))
        RallyNavIntent.END -> endPlan(snap, pt)
      } ?: return
      // 标上这次约伴,以及是否是去集合点
      navPlan = plan.copy(
        rallyRideId = rideId,
        rallyOnRoute = intent != RallyNavIntent.MEET,
        rallyToMeet = intent == RallyNavIntent.MEET,
      )
    } catch (e: Exception) {
      showToast(apiErrMsg(e, "这次没能起导航,请稍后重试"), ToastKind.FAILURE)
    } finally {
      navPreparing = false
      navIntent = null
    }
  }

  /** 去集合点:自己位置 → 集合点,整条一段。 */
  private fun meetPlan(snap: RallySnapshot, pt: AiPlanPt): SegmentPlan? {
    val mLat = snap.meetLat
    val mLon = snap.meetLon
    if (mLat == null || mLon == null) {
      // 只有集合点名字、没有坐标时没法导航,提示后不起路线。
      showToast("这条约伴只填了集合点的名字、没有坐标,导航不过去。", ToastKind.FAILURE)
      return null
    }
    val mName = snap.meetPoint?.ifBlank { null } ?: "集合点"
    return SegmentPlan.entry(pt, AiPlanPt(mLat, mLon, mName), "去集合点,整条一次跑完")
  }

  /**
   * 路线起点:已出发且自己在骑、离集合点不超过 500m 时从集合点起;
   * 否则用自己的位置。
   */
  private fun routeStart(snap: RallySnapshot, mine: AiPlanPt): AiPlanPt {
    if (snap.departed && snap.myRideState == "riding") {
      val mLat = snap.meetLat
      val mLon = snap.meetLon
      if (mLat != null && mLon != null) {
        val d = TrackMath.haversine(mine.lat, mine.lon, mLat, mLon)
        // Written as !(d > 500.0) so that a distance of exactly 500 m, or a NaN distance, still
        // starts from the meet point. For example, 320 m starts there, while 800 m starts from the
        // rider's own position.
        if (!(d > 500.0)) return AiPlanPt(mLat, mLon, snap.meetPoint?.ifBlank { null } ?: "集合点")
      }
    }
    return mine
  }

  /**
   * 跟路线走:有路线 id 就取详情照着走;
   * 没有 id 或详情出不了分段就按目的地导航。
   */
  private suspend fun routePlan(snap: RallySnapshot, start: AiPlanPt): SegmentPlan? {
    val routeId = snap.routeId?.ifBlank { null }
    if (routeId != null) {
      val detail = Api.service.routeDetail(routeId)
      SegmentPlan.fromRouteDetail(detail, ReplicateApproach.Point(start))
          ?.let { return it.movedToFinalEnd(snap) }
      showToast("这条路线没有可以照着走的路线图,先按目的地导航。", ToastKind.INFO)
    }
    // start may be the meet point chosen by routeStart, not the rider's position.
    return endPlan(snap, start)   // 兜底:按目的地导航
  }
}
