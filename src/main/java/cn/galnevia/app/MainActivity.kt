/*
 * Hosts the app's only activity and its root Compose tree. At launch, onCreate compares the stored
 * privacy-policy revision with POLICY_REV, and only on a match does it unlock the Baidu SDKs and
 * start sync, referral and navigation auto-resume. Launch extras from onCreate and onNewIntent
 * land in three observable fields that the UI consumes once. RootScaffold turns those fields and
 * global request holders (RouteDeepLink.target, CreateHandoff.pending, OffroadLayer.recordRequest,
 * SessionExpiry, SessionGate) into tab switches, account pages and full-screen layers. It defers
 * outside launches while a rally ride is live or the record page is parked.
 */
package cn.galnevia.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.NaviAutoResume
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.ui.theme.GalneViaTheme
import com.baidu.location.LocationClient
import com.baidu.mapapi.SDKInitializer
import kotlinx.coroutines.launch
import cn.galnevia.app.data.CloudSync
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.diag.CrashHandler
import cn.galnevia.app.diag.CrashScreenMark
import cn.galnevia.app.navi.NaviResumeState
import cn.galnevia.app.ui.common.AppUpdateHost
import cn.galnevia.app.ui.common.BackgroundKillReminderHost
import cn.galnevia.app.ui.common.PhoneBindHost
import cn.galnevia.app.ui.common.SessionGateDialogs
import cn.galnevia.app.ui.common.TopNoticeHost
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.me.AccountTopLayer
import cn.galnevia.app.ui.me.CloudSyncNoticeHost
import cn.galnevia.app.ui.me.RideCloudAskHost
import cn.galnevia.app.ui.nav.OffroadLayer
import cn.galnevia.app.ui.nav.OffroadLayerContent
import cn.galnevia.app.ui.rally.RallyResumeDialog
import cn.galnevia.app.ui.rally.RallyResumePrompt
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.LocalRideCardFixture
import cn.galnevia.app.ui.tracks.RideCardFixture
import cn.galnevia.app.ui.tracks.TrackRecordHost
import cn.galnevia.app.ui.tracks.TrackRecorder

/**
 * 主界面:读启动 intent(通知回跳、去登录、回录制页、调试截图),已同意隐私政策时
 * 放行百度 SDK 并跑同步链,界面交给 [MainActivityContent]。
 */
class MainActivity : ComponentActivity() {
    /** 通知「返回结伴」带来的 rideId;RootScaffold 切到约伴后置空。 */
    var rallyFromNoti by mutableStateOf<String?>(null)
    /** 带 wt_open_login 拉起:直接压登录页,消费后复位。 */
    var openLoginFromIntent by mutableStateOf(false)
    /** 带 wt_open_track_record 拉起:直接开轨迹录制页,消费后复位。 */
    var openTrackRecordFromIntent by mutableStateOf(false)

    // The activity's own view of consent, read by the sync steps that run outside composition.
    private val agreed = mutableStateOf(false)

    /**
     * The order matters. Consent is read before anything touches the Baidu SDKs. Intent extras are
     * stored before setContent so the first composition already sees them. The network-recovery
     * collector starts last and covers the whole activity lifetime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = getSharedPreferences("galnevia", MODE_PRIVATE)
        val rev = agreedPolicyRev(prefs)
        // Example: a stored revision of 20 against POLICY_REV 21 counts as not agreed. The SDKs
        // stay untouched and previousRev becomes 20 for the consent page. A never-agreed 0 gives
        // previousRev null, because 0 is outside 1 until 21.
        agreed.value = rev >= POLICY_REV
        // This is a snapshot. agreed can turn true later through startAgreedSync, but the content
        // still receives the launch-time value.
        val agreedAtLaunch = agreed.value
        // Uses whatever RemoteConfig and NaviDebug hold at this moment. startAgreedSync later runs
        // runOrientationUpdate once the start-up sync chain has finished.
        applyOrientation()
        takeIntent(intent)
        val shot = intent.getStringExtra("shot")
        if (agreedAtLaunch) {
            applyBaiduPrivacy()
            // The debug shot path draws a harness only, without the sync chain.
            if (shot == null) {
                startAgreedSync()
                reportReferralInstall()
                // 进程被杀前在导航:界面可见后从当前位置接着导航。
                lifecycleScope.launch {
                    // withStarted suspends until the lifecycle is at least STARTED, so navigation
                    // resume begins only once the activity is visible.
                    lifecycle.withStarted(OnCreateStartedBlock)
                    NaviAutoResume.run(this@MainActivity)
                }
            }
        }
        // 同意前的老版本号:同意页据此列出更新要点。
        val previousRev = rev.takeIf { it in 1 until POLICY_REV }
        // MainActivityContent receives the activity itself, so it can read and reset rallyFromNoti
        // and the two intent flags. It also gets the shot extra, launch-time consent, previousRev
        // and the same prefs instance.
        setContent {
            GalneViaTheme {
                MainActivityContent(this, shot, agreedAtLaunch, previousRev, prefs)
            }
        }
        // Each network recovery may refetch a config that the start-up fetch missed.
        lifecycleScope.launch {
            // snapshotFlow emits the current value when collection starts and again whenever
            // NetworkState.recoveries changes. refreshIfAgreed gets the agreed holder, not a
            // Boolean, so it sees consent as it stands at each recovery.
            snapshotFlow { NetworkState.recoveries }.collect { refreshIfAgreed(it, agreed) }
        }
    }

    /**
     * setIntent makes later intent reads return this intent. Unlike onCreate, auto-resume here
     * needs the explicit NaviAutoResume.EXTRA flag and uses live consent rather than a launch
     * snapshot.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeIntent(intent)
        if (agreed.value && intent.getBooleanExtra(NaviAutoResume.EXTRA, false)) {
            lifecycleScope.launch {
                lifecycle.withStarted(OnNewIntentStartedBlock)
                NaviAutoResume.run(this@MainActivity)
            }
        }
    }

    /**
     * Runs on every return to the foreground, including the first start after onCreate. The
     * account-gate refresh is skipped until consent is recorded in agreed.
     */
    override fun onResume() {
        super.onResume()
        // 从微信支付页回来:迟迟没有回调时结束等待。
        AppPay.onAppResumed()
        // 导航到越野入口后回来:到达则打开录制页。
        cn.galnevia.app.ui.nav.OffroadLayer.onHostResumed()
        // 回到前台:刷新账号门禁,封禁变化时提示。
        if (agreed.value) lifecycleScope.launch { refreshAccountGateAgreed() }
    }

    /** 通知与其他页面带来的 extras,交给 RootScaffold 一次性消费。 */
    private fun takeIntent(intent: Intent) {
        // Only a present extra overwrites the field. An intent without rideId leaves any
        // unconsumed value in place.
        intent.getStringExtra("rideId")?.let { rallyFromNoti = it }
        // These flags are only ever set true here. Resetting them to false is left to the UI after
        // it has acted on them.
        if (intent.getBooleanExtra("wt_open_login", false)) openLoginFromIntent = true
        if (intent.getBooleanExtra("wt_open_track_record", false)) openTrackRecordFromIntent = true
    }

    /** 百度地图/定位 SDK 的隐私合规放行,随后初始化地图 SDK 与导航引擎;只在同意隐私政策后调用。 */
    fun applyBaiduPrivacy() {
        // Both privacy flags are set before SDKInitializer.initialize, which is the order these
        // SDKs require. NaviEngine then gets the Application, not the activity.
        SDKInitializer.setAgreePrivacy(applicationContext, true)
        LocationClient.setAgreePrivacy(true)
        SDKInitializer.initialize(applicationContext)
        NaviEngine.init(application)
    }

    /** 同意后的同步链:配置、账号门禁、车型目录等,再回填账号并同步骑行统计,最后按新配置定方向。 */
    fun startAgreedSync() {
        // Setting agreed here lets the recovery collector and onResume start refreshing when
        // consent is given after launch, not only when it existed at launch.
        agreed.value = true
        // A ride the system cut short goes on recording once the app is in the foreground again.
        lifecycleScope.launch { cn.galnevia.app.ui.tracks.RideAutoResume.run(this@MainActivity) { awaitStarted() } }
        // These run in one coroutine, one after another. Stats backfill starts only after
        // startupSync returns, and the orientation update waits until the activity is STARTED.
        lifecycleScope.launch {
            startupSync()
            backfillAndSyncStats()
            awaitStarted()
            runOrientationUpdate()
        }
    }

    /** 渠道安装上报(每次安装一次,失败下次启动再试)。 */
    fun reportReferralInstall() {
        // Runs on lifecycleScope, so it is cancelled if the activity is destroyed before it
        // finishes.
        lifecycleScope.launch { reportReferralInstallIfNeeded() }
    }

    /** 远程配置开了横屏或调试开着时放开方向,否则锁竖屏。 */
    fun applyOrientation() {
        // Either source unlocks rotation. For example, landscapeEnabled false with revision 0
        // gives PORTRAIT, while a revision of 1 alone gives UNSPECIFIED, leaving rotation to the
        // system.
        val unlocked = RemoteConfig.landscapeEnabled || NaviDebug.revision > 0
        requestedOrientation = if (unlocked) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        /** 当前隐私政策修订号;记录的同意版本低于它就要重新同意。 */
        const val POLICY_REV = 21
        /**
         * Both keys live in the "galnevia" preferences file that onCreate opens.
         */
        private const val KEY_POLICY_REV = "wt_privacy_rev"
        private const val KEY_AGREED_AT = "wt_privacy_agreed_at"

        /** 记下同意:当前修订号与同意时刻(崩溃留档以此为基线)。 */
        fun recordAgreement(prefs: SharedPreferences, ts: Long) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. A following agreedPolicyRev call on the same prefs already sees
            // POLICY_REV.
            prefs.edit().putInt(KEY_POLICY_REV, POLICY_REV).putLong(KEY_AGREED_AT, ts).apply()
        }

        /** 已同意的隐私政策修订号;从未同意为 0。 */
        fun agreedPolicyRev(prefs: SharedPreferences): Int = prefs.getInt(KEY_POLICY_REV, 0)

        /** 同意了当前政策才允许上传崩溃与完整性报告。 */
        fun crashUploadAllowed(prefs: SharedPreferences): Boolean = agreedPolicyRev(prefs) >= POLICY_REV

        /** 常驻通知点开回到主界面:已在前台时不重建,调用方再放 extras。 */
        fun ongoingNotificationIntent(ctx: Context): Intent =
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}

/**
 * List index is the value RootScaffold stores in selected. Index 1 takes route links, 2 takes
 * create handoffs, 3 takes rides and clubs, and 0–4 map to crash screens, so reordering shifts all
 * of these. The third string is a description that nothing in this code displays.
 */
internal val tabs = listOf(
    Tab("地图",  Icons.Filled.Map,        "首页地图 + 附近路线 + 出行方式切换"),
    Tab("发现",  Icons.Filled.Explore,    "省市县检索 + 里程/耗时/难度筛选"),
    Tab("造路",  Icons.Filled.AddCircle,  "分段选国道/高速 + 偏好(差异化核心)"),
    Tab("约伴",  Icons.Filled.Groups,     "发起/加入结伴骑行(消息移入「我的」,对齐 iOS)"),
    Tab("我的",  Icons.Filled.Person,     "车库 + 我的路线/复刻/打卡/成就"),
)

/**
 * 品牌启动 splash:品牌底图全屏显示,900ms 后淡出。
 */
@Composable
internal fun BrandSplash() {
    // The splash stays fully opaque for 900 ms, then fades over 350 ms, so it leaves composition
    // about 1250 ms after first composition.
    var show by remember { mutableStateOf(true) }
    val alpha by animateFloatAsState(
        targetValue = if (show) 1f else 0f,
        animationSpec = tween(350), label = "splash",
    )
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(900); show = false }
    // The splash leaves composition only once the fade is essentially done. The 0.01 threshold
    // catches the animation's final frame, and leaving also removes the click-swallowing box.
    if (!show && alpha <= 0.01f) return
    // 吞掉手势,防点击穿透到下层 UI
    Box(modifier = Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha }
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}) {
        Image(
            painter = painterResource(R.drawable.splash_full),
            contentDescription = null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * [openRallyRideId] 非空 = 通知「返回结伴」拉起:切结伴 tab 并开 ride 实时中页。
 * [openLogin] = 直接弹登录。[openTrackRecord] = 拉起轨迹录制页,
 * onTrackRecordOpened 供调用方消费后清标志。
 */
@Composable
fun RootScaffold(
    openRallyRideId: String? = null,
    onRallyRideOpened: () -> Unit = {},
    openLogin: Boolean = false,
    onLoginOpened: () -> Unit = {},
    openTrackRecord: Boolean = false,
    onTrackRecordOpened: () -> Unit = {},
) {
    // The state object itself is passed to RootScaffoldContent, so tabs below can switch the
    // selection as well.
    val selectedState = rememberSaveable { mutableIntStateOf(0) }   // 记住当前 tab,重建不跳首页
    var selected by selectedState
    // 骑行记录变化时刷新勋章定义并重算
    val userId = cn.galnevia.app.data.RideLedger.entries
    // Keyed on RideLedger.entries, so the tag definitions are refreshed and recomputed each time
    // that value changes, and once on first composition.
    LaunchedEffect(userId) {
        cn.galnevia.app.data.RiderTagStore.refreshDefs()
        cn.galnevia.app.data.RiderTagStore.recompute()
    }
    // 崩溃诊断标记当前 tab
    cn.galnevia.app.diag.CrashScreenMark(when (selected) {
        0 -> cn.galnevia.app.diag.CrashHandler.Screen.HOME
        1 -> cn.galnevia.app.diag.CrashHandler.Screen.DISCOVER
        2 -> cn.galnevia.app.diag.CrashHandler.Screen.PLAN
        3 -> cn.galnevia.app.diag.CrashHandler.Screen.RIDE
        else -> cn.galnevia.app.diag.CrashHandler.Screen.ME
    })
    // 顶层账号页面栈:saver 序列化,重建保留
    val topStack = rememberSaveable(saver = cn.galnevia.app.ui.me.TopRoute.stackSaver) {
        mutableStateListOf<cn.galnevia.app.ui.me.TopRoute>()
    }
    // openTop:栈顶已是同一页时不重复压栈
    fun openTop(route: cn.galnevia.app.ui.me.TopRoute) {
        // Only the top entry is compared. For example, with [Login, AccountStatus] on the stack,
        // opening Login pushes it again.
        if (topStack.lastOrNull() != route) topStack.add(route)
    }
    // Keyed on the list instance, these lambdas keep the same identity across recompositions.
    // Effects and children that take them are not restarted by a new callback object.
    val openLoginTop = remember(topStack) { { openTop(cn.galnevia.app.ui.me.TopRoute.Login) } }
    val openStatusTop = remember(topStack) { { openTop(cn.galnevia.app.ui.me.TopRoute.AccountStatus) } }
    // 待在约伴 tab 打开的结伴 id
    val pendingRallyRef = remember { mutableStateOf<String?>(null) }
    // Universal Link 定向:切 tab 后交给对应 tab 一次性消费
    val routeDeepLink = remember { mutableStateOf<String?>(null) }
    // Like routeDeepLink, these hold an id for tab 3 to pick up once.
    val rideDetailDeepLink = remember { mutableStateOf<String?>(null) }
    val clubDeepLink = remember { mutableStateOf<String?>(null) }
    // 约伴实时中:不切 tab,Universal Link 延后处理
    val rallyRiding = remember { mutableStateOf(false) }
    // 轨迹录制页是否打开,重建保留
    val trackRecordOpenState = rememberSaveable { mutableStateOf(false) }
    var trackRecordOpen by trackRecordOpenState
    // 「我的」tab 进来时直接开会员页;约伴 ride 页是否开着
    val openMembershipOnMe = remember { mutableStateOf(false) }
    val ridePageOpen = remember { mutableStateOf(false) }
    // 录制页打开且持有骑行或被叠层覆盖 = 停驻,外部拉起延后
    fun recordParkedNow() = trackRecordOpen &&
        (cn.galnevia.app.ui.tracks.TrackRecorder.holdsRide ||
            cn.galnevia.app.ui.tracks.RecordLayerCovers.count > 0)
    // Read during composition so the value can be an effect key. When parking ends, effects keyed
    // on it restart and retry deferred work.
    val recordParked = recordParkedNow()
    val deepLinkTarget = cn.galnevia.app.link.RouteDeepLink.target
    // A deferred link is not consumed, so it stays in RouteDeepLink.target. Example: a link
    // arrives while TrackRecorder holds a ride. The effect returns early; when recording stops,
    // recordParked flips to false, the effect restarts and the link is handled.
    LaunchedEffect(deepLinkTarget, rallyRiding.value, recordParked) {
        // The target and parking state are read again inside the effect, so the live values decide
        // rather than the captured keys.
        val target = cn.galnevia.app.link.RouteDeepLink.target ?: return@LaunchedEffect
        // 约伴实时中或录制页停驻时延后,不消费
        if (rallyRiding.value || recordParkedNow()) return@LaunchedEffect
        when (target) {
            is cn.galnevia.app.link.RouteDeepLink.Target.Route -> {
                // 关闭录制页,露出目标 tab
                trackRecordOpen = false
                // Route links go to tab 1. Ride and Club links go to tab 3, each through its own
                // one-shot holder.
                routeDeepLink.value = target.id; selected = 1
            }
            is cn.galnevia.app.link.RouteDeepLink.Target.Ride -> {
                trackRecordOpen = false
                rideDetailDeepLink.value = target.id; selected = 3
            }
            is cn.galnevia.app.link.RouteDeepLink.Target.Club -> {
                trackRecordOpen = false
                clubDeepLink.value = target.id; selected = 3
            }
        }
        // Only reached after a target was handled. The early returns above leave the link pending.
        cn.galnevia.app.link.RouteDeepLink.consume()
    }
    // 有待交接的造路请求时切到造路 tab
    val handoffPending = cn.galnevia.app.ui.createroute.CreateHandoff.pending
    // Only switches to the create tab. The pending handoff itself is not cleared here.
    LaunchedEffect(handoffPending) {
        if (cn.galnevia.app.ui.createroute.CreateHandoff.pending != null) {
            selected = 2   // 跳造路 tab
        }
    }
    // 通知拉起结伴:录制页未停驻时关录制页并切到约伴 tab
    LaunchedEffect(openRallyRideId, recordParked) {
        // Switches the tab but leaves openRallyRideId set. Clearing it goes through
        // onRallyRideOpened, which is passed down to the content.
        if (openRallyRideId != null && !recordParkedNow()) {
            trackRecordOpen = false
            selected = 3
        }
    }
    // 直接压登录页,不经我的 tab
    LaunchedEffect(openLogin) {
        // The caller's onLoginOpened resets the flag. Because the effect is keyed on openLogin, a
        // later false-to-true change pushes Login again.
        if (openLogin) { openLoginTop(); onLoginOpened() }
    }
    // 会话过期请求登录时压登录页
    val wantsLogin = cn.galnevia.app.data.SessionExpiry.wantsLogin
    // The effect only reacts to wantsLogin changing. Whether a request is really pending is
    // decided by consumeLoginRequest, which clears the request as it reads it.
    LaunchedEffect(wantsLogin) {
        if (cn.galnevia.app.data.SessionExpiry.consumeLoginRequest()) openLoginTop()
    }
    // 请求查看账号状态时压状态页
    val statusWanted = cn.galnevia.app.data.SessionGate.statusWanted
    LaunchedEffect(statusWanted) {
        if (cn.galnevia.app.data.SessionGate.consumeStatusRequest()) openStatusTop()
    }
    LaunchedEffect(openTrackRecord) {
        if (openTrackRecord) {
            trackRecordOpen = true
            onTrackRecordOpened()
        }
    }
    // 直接开录制的请求:一次性消费,带上引用打开录制页
    val recordReference = remember { mutableStateOf<String?>(null) }   // 传给录制页的引用
    val recordRequest = cn.galnevia.app.ui.nav.OffroadLayer.recordRequest
    // The request is nulled right away. That change restarts this effect, which then stops at the
    // null check, so one request opens the page only once.
    LaunchedEffect(recordRequest) {
        val request = cn.galnevia.app.ui.nav.OffroadLayer.recordRequest ?: return@LaunchedEffect
        cn.galnevia.app.ui.nav.OffroadLayer.recordRequest = null
        recordReference.value = request.reference
        trackRecordOpen = true
    }
    // 录制页关闭后清引用,防陈旧值带入下次
    LaunchedEffect(trackRecordOpen) {
        // recordReference is plain remember, not saveable. After recreation with trackRecordOpen
        // restored to true, the page reopens without a reference line.
        if (!trackRecordOpen) recordReference.value = null
    }
    // host is created once per composition. Through LocalFullScreenHost, any descendant can put
    // content into the first FullScreenLayer below.
    val host = remember { cn.galnevia.app.ui.common.FullScreenHost() }
    val landscape = isLandscape()

    androidx.compose.material3.Scaffold(
        // 横屏额外让出刘海区
        contentWindowInsets = if (landscape) {
            androidx.compose.material3.ScaffoldDefaults.contentWindowInsets
                .union(androidx.compose.foundation.layout.WindowInsets.displayCutout)
        } else {
            androidx.compose.material3.ScaffoldDefaults.contentWindowInsets
        },
        bottomBar = {
            if (!landscape && cn.galnevia.app.ui.detail.DetailChrome.open <= 0) {   // 横屏切左侧常驻 rail
                androidx.compose.material3.NavigationBar {
                    // This only guards the highlight. A restored out-of-range index such as 7
                    // highlights 我的 (index 4) but leaves selected unchanged.
                    val safeIndex = selected.coerceIn(0, tabs.lastIndex)
                    tabs.forEachIndexed { i, tab ->
                        NavigationBarItem(
                            selected = safeIndex == i,
                            onClick = {
                                if (rallyRiding.value) return@NavigationBarItem   // 约伴实时中不切 tab
                                selected = i
                            },
                            icon = { androidx.compose.material3.Icon(tab.icon, tab.label) },
                            label = { androidx.compose.material3.Text(tab.label) },
                        )
                    }
                }
            }
        },
        content = { padding ->
            CompositionLocalProvider(
                cn.galnevia.app.ui.common.LocalFullScreenHost provides host,
            ) {
                // RootScaffoldContent returns a function of the Scaffold padding, which is invoked
                // right away.
                RootScaffoldContent(
                    landscape, rallyRiding, selectedState, openLoginTop, trackRecordOpenState, host,
                    openMembershipOnMe, openStatusTop, onRallyRideOpened, recordParked,
                    openRallyRideId, routeDeepLink, pendingRallyRef, rideDetailDeepLink,
                    clubDeepLink, ridePageOpen,
                )(padding)
            }
        },
    )
    // The three layers are emitted in this order after the Scaffold: host content, then the record
    // page, then the off-road overlay.
    FullScreenLayer(host.content)
    // 轨迹录制页
    FullScreenLayer(
        if (trackRecordOpen) {
            {
                // Marks RECORD for crash reports only while the record layer is composed, in
                // addition to the tab mark above.
                CrashScreenMark(CrashHandler.Screen.RECORD)
                TrackRecordHost(
                    onClose = { trackRecordOpen = false },
                    onNeedLogin = openLoginTop, referencePolyline = recordReference.value,
                )
            }
        } else null,
    )
    // 越野导航叠层
    FullScreenLayer(
        if (OffroadLayer.target != null) {
            { OffroadLayerContent(openLoginTop) }
        } else null,
    )
    // 可恢复的结伴:关录制页并切到约伴 tab 打开
    if (!TrackRecorder.isRecording && !recordParked) {
        // The dialog is offered only when nothing is recording and the record page is not parked.
        // Accepting closes the record page and leaves the ride id in pendingRallyRef for tab 3.
        RallyResumeDialog { rideId ->
            trackRecordOpen = false
            pendingRallyRef.value = rideId
            selected = 3
        }
    }
    // 仅在首页空闲(无叠层、录制与其他弹窗)时询问骑行云同步
    RideCloudAskHost(
        selected == 0 && !trackRecordOpen && topStack.isEmpty() &&
            host.content == null && OffroadLayer.target == null &&
            !TrackRecorder.isRecording && PhoneGate.pending == null &&
            RallyResumePrompt.pending == null && CloudSync.notice == null,
    )
    // AccountTopLayer gets the live stack, so pages it pops disappear here too, and openTop's top
    // check sees them.
    AccountTopLayer(topStack)
    SessionGateDialogs(openLoginTop, openStatusTop)
    // The phone-bind prompt asks for login through SessionExpiry instead of calling openLoginTop
    // directly.
    PhoneBindHost { SessionExpiry.requestLogin() }
    // 约伴实时中、录制中、账号页打开时暂不打扰
    AppUpdateHost(
        rallyRiding.value || trackRecordOpen || TrackRecorder.holdsRide ||
            topStack.isNotEmpty() || NaviResumeState.resuming,
    )
    // Same quiet conditions as the update prompt, except that navigation resume does not hold this
    // reminder back.
    BackgroundKillReminderHost(
        rallyRiding.value || trackRecordOpen || TrackRecorder.holdsRide || topStack.isNotEmpty(),
    )
    CloudSyncNoticeHost()
    TopNoticeHost(trackRecordOpen || TrackRecorder.holdsRide)
}

/**
 * 全屏叠层:screen 非空时自底部滑入,置空时滑出。
 */
@Composable
private fun FullScreenLayer(screen: (@Composable () -> Unit)?) {
    // The {it} offset slides by the layer's full height. Entry takes 280 ms and exit 220 ms, with
    // a fade at the same time.
    AnimatedVisibility(
        visible = screen != null,
        enter = slideInVertically(tween(280)) { it } + fadeIn(tween(280)),
        exit = slideOutVertically(tween(220)) { it } + fadeOut(tween(220)),
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
                .background(AppColors.bg)
                .statusBarsPadding().navigationBarsPadding()
                .then(
                    if (isLandscape()) {
                        // In landscape only the left and right cutout insets are added. Status and
                        // navigation bar padding apply in both orientations.
                        Modifier.windowInsetsPadding(
                            WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal),
                        )
                    } else {
                        Modifier
                    },
                )
                // 吞掉点击,防穿透到下层
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            // 保留首次进入时的内容,退出动画期间 screen 已为空也能画完
            val content = remember { screen }
            // remember without a key keeps the first lambda for as long as this visible span
            // lasts. A new screen lambda is picked up only after the layer has exited and been
            // shown again.
            content?.invoke()
        }
    }
}

/**
 * 调试页:mode 以 "-drag" 结尾时骑行卡片带拖拽偏移,去掉该后缀后以 "-collapsed" 结尾时卡片折叠。
 */
@Composable
internal fun DebugScreen(
    mode: String,
    step: Int = 0,
    trackId: String? = null,
    routeId: String? = null,
    playbackMs: Long = 3000L,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.bg)
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        // Examples: "a-collapsed-drag" gives drag and collapsed. "a-drag-collapsed" gives
        // collapsed without drag, since "-drag" is not at the end. Plain "a" gives an expanded
        // card at offset 0.
        val drag = mode.endsWith("-drag")
        val collapsed = mode.removeSuffix("-drag").endsWith("-collapsed")
        CompositionLocalProvider(
            LocalRideCardFixture provides RideCardFixture(!collapsed, if (drag) -48f else 0f),
        ) {
            // The harness reads the fixture from LocalRideCardFixture rather than from its
            // parameters.
            cn.galnevia.app.ui.tracks.TrackHarness(mode, step, trackId, routeId, playbackMs)
        }
    }
}
