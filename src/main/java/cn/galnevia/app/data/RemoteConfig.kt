/*
 * Keeps the last known values of the server's app config in one process-wide object. Most values
 * are Compose state, so any UI that reads them recomposes when they change. Call init first: it
 * binds a private preferences file and reads three switches from cache before the first frame, so
 * a cold start shows the previous run's values instead of the built-in defaults. refresh then
 * fetches the config, throttled to once per ten minutes unless forced, and overwrites the config
 * fields. Each value passes through a small policy such as a trim, a range check or fallback text,
 * and a minimum-version gate compares either version codes or dotted version names.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.diag.DiagLaunch
import cn.galnevia.app.navi.NaviQuitPolicy
import cn.galnevia.app.navi.voice.TtsConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 远端 app config 开关与文案的"最后已知值"快照。
 * 均为 Compose 状态：init/refresh 写，UI 读并随之重组。
 */
object RemoteConfig {

    /** 当前版本低于服务端声明的最低版本时为 true（强更）。 */
    var mustUpdate: Boolean by mutableStateOf(false)
        /**
         * Set only at the end of a successful refresh, so it stays false until the first config
         * arrives and keeps its last value when a later fetch fails.
         */
        private set

    /** 强更地址。 */
    var storeUrl: String by mutableStateOf("")
        private set

    // 运营横幅：空=无横幅。
    var notice: String by mutableStateOf("")
        private set

    /**
     * 分享落地页基址。未拉到配置或下发为空白时回落 [SHARE_LANDING_FALLBACK]。
     */
    var shareLandingUrl: String by mutableStateOf(SHARE_LANDING_FALLBACK)
        private set

    /**
     * 早鸟剩余名额。**null = 不显示**；每次 refresh 以服务端下发值覆盖，不残留旧数。
     */
    var earlyBirdSeatsLeft: Int? by mutableStateOf(null)
        /**
         * Nullable Compose state assigned straight from the server on each refresh, so a missing
         * value hides the counter again.
         */
        private set

    /**
     * 导航中队友标注开关。缺省=开。
     */
    var naviTeamPins: Boolean by mutableStateOf(true)
        private set

    /**
     * 导航退出二次确认弹窗开关。缺省=开；refresh 后以服务端值为准，prefs 只供冷启动时读取。
     */
    @Volatile
    var naviQuitIntercept: Boolean = true
        /**
         * This is a plain volatile field, not Compose state, so reads see the latest write across
         * threads but do not trigger recomposition.
         */
        private set

    /**
     * 短信验证码登录总开关。缺省=开。
     */
    var smsLogin: Boolean by mutableStateOf(true)
        private set

    /**
     * 约骑语音播报开关。缺省=关。
     */
    var rallyVoice: Boolean by mutableStateOf(false)
        private set

    /**
     * 骑行急加速提醒阈值（g）。缺省=0.3；服务端值不合法时经 [hardG] 回落 0.3。
     */
    @Volatile
    var rideHardAccelG: Double = 0.3

    /** 阈值取服务端值，仅接受 [0.1, 0.8] 内的有限数，否则回落 0.3。 */
    fun hardG(v: Double?): Double {
        // Both bounds are inclusive: 0.1, 0.5 and 0.8 are returned as they are, while 0.05, 1.2,
        // NaN, infinity or null all give 0.3.
        if (v != null && v.isFinite() && v >= 0.1 && v <= 0.8) return v
        return 0.3
    }

    /**
     * 能力开关（均缺省 false）：
     * - landscapeEnabled——同步落盘，冷启动时读上次缓存值。
     * - clubsEnabled——俱乐部入口。
     * - vehicleTeaser——车辆预告入口。
     */
    var landscapeEnabled: Boolean by mutableStateOf(false)
        private set
    var clubsEnabled: Boolean by mutableStateOf(false)
        private set

    /** 关闭俱乐部入口。 */
    fun markClubsOff() {
        // This only clears the flag in memory; the next successful refresh sets it again from the
        // server, where anything but an explicit true means off.
        clubsEnabled = false
    }

    /** 首页聚合显示的最大缩放级别；缺省 9。 */
    var homeClusterMaxZoom: Int = 9
        /**
         * This is a plain field rather than Compose state, so UI already drawn does not recompose
         * when refresh changes it.
         */
        private set

    var vehicleTeaser: Boolean by mutableStateOf(false)
        private set

    /** 防篡改拦截开关。缺省 false：服务端未显式下发 true 即关。 */
    var tamperBlock: Boolean by mutableStateOf(false)
        private set
    /** 会员权益文案行。缺省=空。 */
    var memberBenefits: List<String> by mutableStateOf(emptyList())
        private set
    /** 沿途权益文案行。缺省=空。 */
    var alongBenefits: List<String> by mutableStateOf(emptyList())
        private set
    /**
     * 沿途充电开关。缺省=关。
     */
    var alongChargeEnabled: Boolean by mutableStateOf(false)
        private set
    /**
     * 沿途途经点开关。缺省=开，见 [alongViaOn]。
     */
    var alongViaEnabled: Boolean by mutableStateOf(true)
        private set

    /** 服务端未下发该字段→开；仅显式 false 时关。 */
    internal fun alongViaOn(server: Boolean?): Boolean =
        when (server) { true -> true; false -> false; else -> true }
    /** 会员权益卡片；只保留 key/title 非空的项。 */
    var memberBenefitCards: List<MemberBenefitCard> by mutableStateOf(emptyList())
        /**
         * Holds only cards whose key and title are both non-empty, because refresh filters out the
         * rest before assigning.
         */
        private set
    var cruiseOffered: Boolean by mutableStateOf(false)
        private set
    /** 俱乐部权益摘要。缺省=空。 */
    var clubBenefit: String by mutableStateOf("")
    /** 俱乐部介绍。缺省=空。 */
    var clubIntro: String by mutableStateOf("")
        private set
    /** 俱乐部评论单条字数上限，缺省 100。 */
    var clubCommentMaxChars: Int by mutableStateOf(100)
        private set
    /** 巡航权益摘要。缺省=空。 */
    var cruiseBenefit: String by mutableStateOf("")
        private set
    /** 兑换码开关。缺省=关。 */
    var redeemCodes: Boolean by mutableStateOf(false)
        private set
    /** 赠送权益一句话。缺省=空。 */
    var giftBenefit: String by mutableStateOf("")
        private set
    /** 会员权益摘要一句话。缺省=内置原句。 */
    var memberSummary: String by mutableStateOf("约伴对讲 · 离线底图 · 造路不限次")
        private set
    /** 会员开通引导文案。缺省=内置原句。 */
    var memberPitch: String by mutableStateOf("开通会员即可使用约伴对讲和离线底图,造路不限次,摩托合规导航与复刻每天各 20 次。")
        private set
    /** Android 最新版本信息；解析不到=null。 */
    var androidLatest: AndroidLatest? by mutableStateOf(null)
        private set
    // 「我」页空态文案：服务端未下发或为空时回落内置原句。
    /** 足迹空态。 */
    var meFootprintEmpty: String by mutableStateOf("跑一段就开始积累 —— 去「造路」规划,或在地图上直接导航")
        private set
    /** 路线空态。 */
    var meRoutesEmpty: String by mutableStateOf("还没有保存的路线。在「造路」里规划并保存后,会出现在这里。")
        private set
    /** 成就区导语。 */
    var meAchievementsSub: String by mutableStateOf("打卡 · 点亮 · 里程 解锁勋章墙")
        private set

    /** 地图审图号等合规文案。缺省=内置原句。 */
    var mapApprovalNotice: String by mutableStateOf("©2026 Baidu - GS(2025)4125号 - 甲测资字11111342 - 京ICP证030173号")
        private set
    /** 地图合规文案是否在首页显示。缺省=开；同步落盘，冷启动时先读缓存。 */
    var mapNoticeOnStoreHome: Boolean by mutableStateOf(true)
        private set

    // refresh 串行化。
    private val refreshLock = Mutex()

    /**
     * Stays null until init runs. refresh reaches it only through safe calls, so a refresh before
     * init still updates memory but skips the direct preference writes.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Wall-clock time of the last successful fetch. The value 0 means no fetch yet, and both
     * hasConfig and the throttle in refreshLocked depend on that.
     */
    private var lastFetchMs: Long = 0L
    val hasConfig: Boolean get() = lastFetchMs > 0L

    fun init(context: Context) {
        // The application context is used so that this long-lived object does not keep an Activity
        // alive.
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        // TtsConfig gets its own setup here; refresh later passes it the server's tts section
        // through adopt.
        TtsConfig.init(context)
        // 两个开关需在首帧前从缓存读取，refresh 到来后再以服务端值覆盖。
        mapNoticeOnStoreHome = p.getBoolean(KEY_MAP_NOTICE_HOME_STORE, true)
        naviQuitIntercept = p.getBoolean(KEY_NAVI_QUIT_INTERCEPT, true)
        // The landscape flag goes through the LandscapeFlagPrefs adapter rather than a direct key
        // read.
        landscapeEnabled = LandscapeFlagPrefs.read(spStore(p))
    }

    // LandscapeFlagPrefs 的 SharedPreferences 存储适配。
    private fun spStore(p: SharedPreferences) = object : LandscapeFlagPrefs.Store {
        override fun getBoolean(key: String, def: Boolean) = p.getBoolean(key, def)
        // apply queues the disk write asynchronously, while the editor's in-memory value is
        // visible to the next getBoolean at once.
        override fun putBoolean(key: String, v: Boolean) { p.edit().putBoolean(key, v).apply() }
    }

    /**
     * The mutex makes concurrent callers run one at a time, so a second caller sees the
     * lastFetchMs stamped by the first and is normally throttled instead of fetching again.
     */
    suspend fun refresh(force: Boolean = false): Boolean = refreshLock.withLock { refreshLocked(force) }

    private suspend fun refreshLocked(force: Boolean): Boolean {
        // Throttle example: with lastFetchMs = 1,000,000 and now = 1,300,000 the gap is 300,000 <
        // 600,000, so the call returns true without any network request. Before the first fetch,
        // lastFetchMs is 0, so the gap is huge and a fetch happens.
        val now = System.currentTimeMillis()
        // 10 分钟内不重复拉取（force 除外）
        if (!force && now - lastFetchMs < 600_000) return lastFetchMs > 0L
        // Any exception from the API call is caught and reported to DiagLaunch. On failure the
        // method returns false, leaves every field and lastFetchMs unchanged, and the next call
        // retries without waiting ten minutes.
        val dto = runCatching { Api.service.appConfig() }
            .onSuccess { DiagLaunch.firstConfigFetch(null) }
            .onFailure { DiagLaunch.firstConfigFetch(it) }
            .getOrNull() ?: return false
        // The timestamp is stamped only after a fetch succeeds, which is what makes failed
        // attempts retryable.
        lastFetchMs = now
        storeUrl = dto.storeUrlAndroid
        notice = dto.notice
        shareLandingUrl = dto.shareLandingUrl.trim().ifEmpty { SHARE_LANDING_FALLBACK } // 空白=回落内置兜底
        earlyBirdSeatsLeft = dto.earlyBirdSeatsLeft // null=不显示
        naviTeamPins = dto.naviTeamPins
        naviQuitIntercept = NaviQuitPolicy.interceptOn(dto.naviQuitIntercept)
        // The value is written only when the cache differs, so an unchanged switch costs no disk
        // write per refresh.
        prefs?.let { p -> if (p.getBoolean(KEY_NAVI_QUIT_INTERCEPT, true) != naviQuitIntercept) p.edit().putBoolean(KEY_NAVI_QUIT_INTERCEPT, naviQuitIntercept).apply() }
        smsLogin = dto.smsLogin
        // Any exception from TtsConfig.adopt is swallowed so that a bad voice section cannot stop
        // the remaining fields from being applied.
        runCatching { TtsConfig.adopt(dto.tts) }
        // Both null and false give false.
        tamperBlock = dto.tamperBlock == true // 未显式下发 true 即关
        // Example: a server value of 1.5 or a missing value becomes 0.3.
        rideHardAccelG = hardG(dto.rideHardAccelG)
        rallyVoice = dto.rallyVoice
        // A missing value gives 9.
        homeClusterMaxZoom = dto.homeClusterMaxZoom ?: 9 // 缺省 9
        // 同步落盘，下次冷启动首帧即此值。
        landscapeEnabled = LandscapeFlagPrefs.save(prefs?.let { spStore(it) }, dto.landscapeEnabled)
        vehicleTeaser = dto.vehicleTeaser
        // The server value is nullable; null and false both turn the entry off.
        clubsEnabled = dto.clubsEnabled == true
        memberBenefits = MemberBenefitsCopy.clean(dto.memberBenefits)
        alongBenefits = MemberBenefitsCopy.clean(dto.alongBenefits)
        alongChargeEnabled = dto.alongChargeEnabled
        // null → true, false → false, true → true.
        alongViaEnabled = alongViaOn(dto.alongViaEnabled)
        memberBenefitCards = dto.memberBenefitCards.filter { it.key.isNotEmpty() && it.title.isNotEmpty() } // 只接 key/title 非空项
        cruiseOffered = dto.cruiseOffered
        cruiseBenefit = MemberBenefitsCopy.line(dto.cruiseBenefit, "")
        clubBenefit = MemberBenefitsCopy.line(dto.clubBenefit, "")
        // The text is trimmed, and null becomes the empty string.
        clubIntro = dto.clubIntro?.trim().orEmpty()
        clubCommentMaxChars = ClubCommentRules.limit(dto.clubCommentMaxChars)
        redeemCodes = dto.redeemCodes
        giftBenefit = MemberBenefitsCopy.line(dto.giftBenefit, "")
        memberSummary = MemberBenefitsCopy.line(dto.memberSummary, "约伴对讲 · 离线底图 · 造路不限次")
        memberPitch = MemberBenefitsCopy.line(dto.memberPitch, "开通会员即可使用约伴对讲和离线底图,造路不限次,摩托合规导航与复刻每天各 20 次。")
        // 空态文案：未下发时回落内置原句。
        meFootprintEmpty = MemberBenefitsCopy.line(dto.meFootprintEmpty, "跑一段就开始积累 —— 去「造路」规划,或在地图上直接导航")
        meRoutesEmpty = MemberBenefitsCopy.line(dto.meRoutesEmpty, "还没有保存的路线。在「造路」里规划并保存后,会出现在这里。")
        meAchievementsSub = MemberBenefitsCopy.line(dto.meAchievementsSub, "打卡 · 点亮 · 里程 解锁勋章墙")
        mapApprovalNotice = MemberBenefitsCopy.line(dto.mapApprovalNotice, "©2026 Baidu - GS(2025)4125号 - 甲测资字11111342 - 京ICP证030173号")
        // A missing field counts as on, matching the default that init reads from cache.
        val onStore = dto.mapApprovalNoticeOnStoreHome ?: true // 缺省=开
        // 落盘，保证下次冷启动首帧不闪。
        prefs?.let { p -> if (p.getBoolean(KEY_MAP_NOTICE_HOME_STORE, true) != onStore) p.edit().putBoolean(KEY_MAP_NOTICE_HOME_STORE, onStore).apply() }
        mapNoticeOnStoreHome = onStore
        androidLatest = AppUpdatePolicy.parseElement(dto.androidLatest)
        // 版本闸：低于服务端声明下限=强更；解析失败=不拦。
        mustUpdate = isBelowMinimum(dto.minVersionAndroid, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // Only this path reports a fresh fetch. A throttled call instead reports whether any
        // config has ever been fetched.
        return true
    }

    /** 从测试地址拉取最新版本信息；失败或非 2xx=null。 */
    private suspend fun debugFetchLatest(url: String): AndroidLatest? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).build()
            OkHttpClient().newCall(req).execute().use { r ->
                r.body?.string()?.takeIf { r.isSuccessful }
            }
        }.onFailure { e -> Log.w("galnevia", "RemoteConfig: 本机测试源拉不到 ${e.javaClass.simpleName}: ${e.message}") }
            .getOrNull()?.let { AppUpdatePolicy.parseText(it, true) }
    }

    /**
     * 当前版本**低于**服务端声明下限=true。
     * 纯数字按 versionCode 比较；点分 2–3 段纯数字按 versionName 逐段比较；
     * 形状不认识=false 不拦（diag 时打警告）。
     */
    fun isBelowMinimum(raw: String, versionName: String, versionCode: Int, diag: Boolean = true): Boolean {
        // Examples: "51" with code 50 gives 50 < 51, so true. "0.5" with name "0.4.19" compares
        // [0,4,19] to [0,5,0]; the first difference is 4 < 5, so true. "0.4.19(50)" has a
        // non-numeric segment, so the result is false.
        val min = raw.trim()
        if (min.isEmpty()) return false // 不声明 = 不拦
        // A digit-only minimum is compared with versionCode. "50\r" trims to "50" and is compared
        // normally. "99999999999999999999" overflows, so asciiInt returns null; it then fails the
        // dotted check as well, so it does not block.
        asciiInt(min)?.let { return versionCode < it }
        val parts = dottedParts(min, 2..3)
        if (parts == null) {
            if (diag) Log.w("galnevia", "RemoteConfig: minVersionAndroid 形状不认识(${quoted(min)})→ 不拦")
            return false
        }
        // The local name may have one to three segments. A suffix such as "0.4.19-debug" makes a
        // segment non-numeric, so the gate does not block.
        val cur = dottedParts(versionName.trim(), 1..3)
        if (cur == null) {
            if (diag) Log.w("galnevia", "RemoteConfig: 本机 versionName 解析不出(${quoted(versionName)})→ 不拦")
            return false
        }
        // 补齐三段逐段数值比：1.8 == 1.8.0 = 不拦。
        val c = cur + List(3 - cur.size) { 0 }
        val m = parts + List(3 - parts.size) { 0 }
        // Example: [0,4,19] against [0,4,20] first differs at index 2, and 19 < 20 gives true.
        // Equal lists have no differing index, so the result is false.
        return (0 until 3).firstOrNull { c[it] != m[it] }?.let { c[it] < m[it] } ?: false
    }

    /** 纯 ASCII 数字串的 Int；空/负号/空白/全角/上溢一律 null。 */
    private fun asciiInt(s: String): Int? =
        if (s.isNotEmpty() && s.all { it in '0'..'9' }) s.toIntOrNull() else null

    /** 按 '.' 拆分；段数不在 [segments] 内或任一段不是纯数字时为 null。 */
    private fun dottedParts(s: String, segments: IntRange): List<Int>? {
        // split keeps empty pieces, so "0.4." yields three segments, the last one empty.
        val parts = s.split('.')
        if (parts.size !in segments) return null
        // The return inside map is a non-local return from dottedParts, so the first bad segment
        // aborts the whole parse with null.
        return parts.map { asciiInt(it) ?: return null }
    }

    /** 日志用：加引号并转义控制字符，使空串与空白可见。 */
    private fun quoted(s: String) =
        "\"${s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t")}\""

    /** 版本闸自检：逐例比对 isBelowMinimum 的结果，结果写日志。 */
    private val selfCheckOnce: Unit by lazy<Unit> {
        val cases = listOf(
            Case("51", "0.4.19", 50, true),
            Case("50", "0.4.19", 50, false),
            Case("50", "0.4.19", 100, false),
            Case("1", "0.4.19", 50, false),
            Case("0.4.20", "0.4.19", 999, true),
            Case("0.4.19", "0.4.19", 1, false),
            Case("0.4.19", "0.4.18", 49, true),
            Case("0.5", "0.4.19", 50, true),
            Case("0.3", "0.4.19", 1, false),
            Case("0.4.19(50)", "0.4.19", 50, false),
            Case("0.4.19(50)", "0.4.18", 49, false),
            Case("50\r", "0.4.19", 49, true),
            Case("50\r\n", "0.4.19", 50, false),
            Case(" 0.4.20 ", "0.4.19", 50, true),
            Case("v0.4.20", "0.4.19", 50, false),
            Case("0..4", "0.4.19", 50, false),
            Case("0.4.", "0.4.19", 50, false),
            Case("0.4.19.1", "0.4.19", 50, false),
            Case("99999999999999999999", "0.4.19", 50, false),
            Case("\uff15\uff10", "0.4.19", 49, false),
            Case("0.4.20", "0.4.19-debug", 50, false),
            Case("", "0.4.19", 50, false)
        )
        val failed = cases.filter { isBelowMinimum(it.min, it.name, it.code, false) != it.below }
        if (failed.isEmpty()) {
            Log.i("galnevia", "RemoteConfig 最低版本闸自检通过(${cases.size} 例)")
        } else {
            failed.forEach { Log.e("galnevia", "RemoteConfig 最低版本闸自检失败:$it") }
        }
    }

    /** 版本闸自检用例：min=服务端下限，name/code=本机版本，below=期望结果。 */
    data class Case(val min: String, val name: String, val code: Int, val below: Boolean)

    /**
     * Used both as the initial value and whenever the server's URL trims to empty.
     */
    const val SHARE_LANDING_FALLBACK = "https://landing.example/"

    /** SharedPreferences 文件名与键。 */
    private const val PREFS_NAME = "galnevia"
    /**
     * Both keys default to true when absent, in init as well as in refresh's compare-before-write.
     */
    private const val KEY_MAP_NOTICE_HOME_STORE = "wt_map_notice_home_store"
    private const val KEY_NAVI_QUIT_INTERCEPT = "wt_navi_quit_intercept"

    // ════ 调试注入 ════
    @Volatile
    var debugClubs: Boolean? = null
    @Volatile
    var debugVehicleTeaser: Boolean? = null
    @Volatile
    var debugLandscape: Boolean? = null
    @Volatile
    var debugMapNoticeOnStoreHome: Boolean? = null
    @Volatile
    var debugMinVersionAndroid: String? = null
    @Volatile
    var debugLatestFeed: String? = null

    // 以下调试入口在本构建中为空操作。
    fun debugSetMemberBenefits(v: List<String>) {}
    fun debugSetAlong(lines: List<String>, cards: List<MemberBenefitCard>) {}
    fun debugSetCruiseOffered(v: Boolean) {}
    fun debugSetCruiseBenefit(v: String) {}
    fun debugSetGift(redeemCodes: Boolean, giftBenefit: String) {}
    fun debugForceVehicleTeaser(on: Boolean) {}
    fun debugForceLandscape(on: Boolean) {}
    fun debugForceClubs(on: Boolean) {}
    fun debugSetRallyVoice(on: Boolean) {}
    fun debugForceMapNoticeOnStoreHome(on: Boolean) {}
}
