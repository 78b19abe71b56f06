/*
 * Starts the Baidu navigation SDK once and tracks its authorization, initialization and
 * motorcycle-routing availability for the rest of the app. init builds the SDK config with a
 * listener whose callbacks set the volatile auth, authNote, initNote and authStatus fields and
 * move the motorcycle state between unknown, available and unavailable. The motorcycle state lives
 * in Compose state, so UI reading it recomposes. Every change except a drop to unknown is saved to
 * SharedPreferences, so init can restore the last known value before the SDK answers. Static
 * navigation settings and voice are applied only after the SDK reports a successful init.
 */
package cn.galnevia.app.navi

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import cn.galnevia.app.diag.DiagSDKAuth
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNOuterSettingParams
import com.baidu.navisdk.adapter.IBaiduNaviManager
import com.baidu.navisdk.adapter.impl.base.BNaviAuthManager
import com.baidu.navisdk.adapter.struct.BNaviInitConfig

object NaviEngine {
    enum class Auth {
        UNKNOWN,
        OK,
        FAILED,
    }

    enum class MotoEngine(val raw: String) {
        UNKNOWN("unknown"),
        AVAILABLE("available"),
        UNAVAILABLE("unavailable");

        companion object {
            /**
             * An unrecognized or null raw string, such as a missing preference, maps to UNKNOWN.
             */
            fun of(raw: String?): MotoEngine = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
        }
    }

    @Volatile var auth: Auth = Auth.UNKNOWN
    @Volatile var authNote: String = "尚未鉴权"
    @Volatile var initNote: String = "未初始化"

    /**
     * Returns null while no auth result has arrived or when the status is 0; any other status
     * yields a message carrying that code.
     */
    fun authFailureText(): String? = authStatus?.takeIf { it != 0 }?.let { "百度导航授权未通过(错误码 $it)" }

    /**
     * Raw status from the SDK's auth callback: null until that callback runs, 0 on success.
     */
    @Volatile var authStatus: Int? = null

    /**
     * Queries the SDK on every read; any exception from the lookup counts as not initialized.
     */
    val inited: Boolean get() = runCatching { BaiduNaviManagerFactory.getBaiduNaviManager().isInited }.getOrDefault(false)

    /**
     * Backed by Compose mutable state, so composables reading motoEngine or motoReason recompose
     * when these change.
     */
    private val _motoEngine = mutableStateOf(MotoEngine.UNKNOWN)

    var motoEngine: MotoEngine
        get() = _motoEngine.value
        private set(v) {
            _motoEngine.value = v
        }

    private val _motoReason = mutableStateOf<String?>(null)

    var motoReason: String?
        get() = _motoReason.value
        private set(v) {
            _motoReason.value = v
        }

    /**
     * Same pattern as inited: a failure inside the SDK auth manager reads as no permission.
     */
    val hasMotorPermission: Boolean get() = runCatching { BNaviAuthManager.getInstance().hasMotorPermission() }.getOrDefault(false)

    fun noteMotoAvailable() {
        // The early return skips repeated preference writes and log lines when the state is
        // already available.
        if (motoEngine == MotoEngine.AVAILABLE) return
        motoEngine = MotoEngine.AVAILABLE
        motoReason = null
        prefs?.edit { putString(KEY_MOTO_STATE, MotoEngine.AVAILABLE.raw); remove(KEY_MOTO_REASON) }
        Log.i(TAG, "摩托引擎状态 → 可用")
    }

    /**
     * A blank or whitespace-only reason becomes null and the saved reason key is removed, so init
     * never restores an empty reason.
     */
    fun noteMotoUnavailable(reason: String? = null) {
        val r = reason?.trim().orEmpty()
        motoEngine = MotoEngine.UNAVAILABLE
        motoReason = r.ifEmpty { null }
        prefs?.edit {
            putString(KEY_MOTO_STATE, MotoEngine.UNAVAILABLE.raw)
            if (r.isEmpty()) remove(KEY_MOTO_REASON) else putString(KEY_MOTO_REASON, r)
        }
        Log.i(TAG, "摩托引擎状态 → 不可用(${r.ifEmpty { "无附言" }})")
    }

    /**
     * Only demotes AVAILABLE to UNKNOWN and leaves UNAVAILABLE and its reason alone; preferences
     * are not written, so the saved state is what the next start restores.
     */
    internal fun noteEngineDown() {
        if (motoEngine == MotoEngine.AVAILABLE) motoEngine = MotoEngine.UNKNOWN
    }

    private const val TAG = "galnevia"
    private const val KEY_MOTO_STATE = "wt_moto_engine_state"
    private const val KEY_MOTO_REASON = "wt_moto_engine_reason"
    private var prefs: SharedPreferences? = null
    /**
     * Set by the first init call, so later calls return at once.
     */
    private var started = false

    fun init(app: Context) {
        if (started) return
        started = true
        val context = app.applicationContext
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // Restores the saved motorcycle state before any SDK callback can update it.
        motoEngine = MotoEngine.of(prefs?.getString(KEY_MOTO_STATE, null))
        motoReason = prefs?.getString(KEY_MOTO_REASON, null)?.takeIf { it.isNotBlank() }
        val ext = context.getExternalFilesDir(null)
        // Uses internal storage when getExternalFilesDir returns null.
        val sdcardRoot = (ext ?: context.filesDir).absolutePath
        val config = BNaviInitConfig.Builder()
            .sdcardRootPath(sdcardRoot)
            .naviInitListener(object : IBaiduNaviManager.INaviInitListener {
                override fun onAuthResult(status: Int, msg: String?) {
                    authStatus = status
                    auth = if (status == 0) Auth.OK else Auth.FAILED
                    DiagSDKAuth.naviAuth(status)
                    // Motorcycle availability is decided from the permission check only after a
                    // successful auth; a failed auth just demotes it.
                    if (status == 0) {
                        if (hasMotorPermission) noteMotoAvailable()
                        else noteMotoUnavailable("AK 未开通摩托车导航权限(试用到期 / 未付费)")
                    } else {
                        noteEngineDown()
                    }
                    // Prefer the "message" field of the SDK's JSON reply, else a short prefix of the raw text
                    val short = msg?.let { raw ->
                        val m = Regex("\"message\":\"([^\"]*)\"").find(raw)
                        // For a raw reply of {"status":1,"message":"bad key"} this yields bad key;
                        // text without a message field gives its first 40 characters.
                        m?.groupValues?.get(1) ?: raw.take(40)
                    }.orEmpty()
                    authNote = "鉴权 $status $short · 摩托权限=$hasMotorPermission"
                    Log.i(TAG, "百度导航鉴权: $authNote")
                }
                override fun initStart() {
                    initNote = "初始化中"
                }
                override fun initSuccess() {
                    initNote = "已初始化"
                    Log.i(TAG, "百度导航引擎 init 成功")
                    // Runs only here because the settings and voice setup need an initialized
                    // engine.
                    applyStaticSettings()
                    NaviVoice.install(context)
                }
                override fun initFailed(code: Int) {
                    initNote = "初始化失败 $code"
                    DiagSDKAuth.naviInitFailed()
                    auth = Auth.FAILED
                    noteEngineDown()
                    // Keeps the note from a failed auth; when authStatus is null or 0, the init
                    // failure replaces it.
                    if ((authStatus ?: 0) == 0) {
                        authNote = "引擎初始化失败($code)"
                    }
                    Log.e(TAG, "百度导航引擎 init 失败 code=$code")
                }
            })
            .build()
        // Results arrive only through the listener above; until then the status fields keep their
        // defaults.
        BaiduNaviManagerFactory.getBaiduNaviManager().init(context, config)
    }

    internal fun applyStaticSettings() {
        // An SDK exception is logged as a warning, and every setter after the failing call is
        // skipped.
        runCatching {
            BaiduNaviManagerFactory.getCommonSettingManager().setViaPointCount(18)
            val professional = BaiduNaviManagerFactory.getProfessionalNaviSettingManager()
            professional.setIsAutoQuitWhenArrived(false)
            professional.setShowRemindDialog(false)
            professional.setRealRoadCondition(true)
            professional.setHighwayEnable(true)
            professional.setUgcButtonEnable(false)
            // Hides the route-preference item on the SDK's settings page.
            professional.setSettingPageItemVisible(mapOf(
                IBNOuterSettingParams.BNavSettingItem.FUNC_ROUTE_PREFER to false,
            ))
        }.onFailure { Log.w(TAG, "导航静态设置失败: ${it.message}") }
    }
}
