/*
 * Gates the navigation test switches and keeps a bounded diagnostic log, both backed by one
 * SharedPreferences file that install opens. Each switch reads as its default and drops writes
 * unless testTools is on and unlocked is set. Whenever testTools is off, purgeIfUnavailable
 * revokes the unlock and deletes the stored switch keys. toggleUnlockTap flips the unlock once
 * enough taps arrive and persists it so install can restore it. Log lines are kept only for
 * installs from outside storeInstallers, are copied to prefs on each note, and state changes bump
 * revision so Compose readers refresh.
 */
package cn.galnevia.app.navi

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导航调试工具:测试开关 + 诊断流水。
 *
 * 两道闸:① available(测试工具是否开启,由 [applyTestTools] 设定);② unlocked(连点解锁)。
 * 两道都开,开关才生效;不可用时清掉残留的开关值。诊断流水只在非商店安装渠道记录。
 */
object NaviDebug {
    /** 测试工具是否可用。 */
    val available: Boolean get() = testTools

    /**
     * Compose state behind available, so UI that reads it recomposes when applyTestTools changes
     * it.
     */
    private var testTools by mutableStateOf(false)

    /**
     * Set once in install; volatile so other threads calling note see that value.
     */
    @Volatile private var betaChannel: Boolean = false

    /**
     * Null until install runs, so switches read their defaults and writes leave nothing stored.
     */
    private var prefs: SharedPreferences? = null

    // 已知应用商店安装源;其余安装源一律视为测试渠道
    private val storeInstallers = setOf(
        "com.android.vending",                  // Google Play
        "com.huawei.appmarket",                 // 华为应用市场
        "com.hihonor.appmarket",                // 荣耀应用市场
        "com.xiaomi.market",                    // 小米应用商店
        "com.heytap.market",                    // HeyTap 应用商店
        "com.oppo.market",                      // OPPO 应用商店
        "com.bbk.appstore",                     // vivo 应用商店
        "com.tencent.android.qqdownloader",     // 应用宝
        "com.qihoo.appstore",                   // 360 手机助手
        "com.baidu.appsearch",                  // 百度手机助手
        "com.meizu.mstore",                     // 魅族应用商店
        "com.sec.android.app.samsungapps",      // 三星应用商店
        "com.samsung.android.app.samsungapps",  // 三星应用商店
    )

    // 模拟导航
    private const val KEY_SIM     = "wt_navi_debug_sim"
    private const val KEY_UNLOCKED = "wt_navi_debug_unlocked"
    private const val KEY_FAKE_TEAM = "wt_navi_debug_fake_team"
    // 录制轨迹模拟
    private const val KEY_SIM_RECORD = "wt_navi_debug_sim_record"
    // 强制横屏
    private const val KEY_LANDSCAPE = "wt_navi_debug_landscape"
    private const val KEY_EVENTS    = "wt_navi_debug_events"
    // 接力延迟测试(秒)
    private const val KEY_RELAY_DELAY = "wt_navi_debug_relay_delay"
    // 诊断流水保留条数
    const val MAX_EVENTS = 60
    // 解锁所需连点次数
    const val UNLOCK_TAPS = 7

    // 以下开关只在 available 且 unlocked 时生效,否则读为缺省值、写入被忽略
    var simulateNavi: Boolean
        get() = available && unlocked && prefs?.getBoolean(KEY_SIM, false) ?: false
        set(v) { if (purgeIfUnavailable()) return; prefs?.edit()?.putBoolean(KEY_SIM, v)?.apply(); bump() }

    /**
     * Elvis binds tighter than &&, so each getter is available && unlocked && (stored value or
     * false).
     */
    var simulateRecord: Boolean
        get() = available && unlocked && prefs?.getBoolean(KEY_SIM_RECORD, false) ?: false
        set(v) { if (purgeIfUnavailable()) return; prefs?.edit()?.putBoolean(KEY_SIM_RECORD, v)?.apply(); bump() }

    var landscapeForce: Boolean
        get() = available && unlocked && prefs?.getBoolean(KEY_LANDSCAPE, false) ?: false
        set(v) { if (purgeIfUnavailable()) return; prefs?.edit()?.putBoolean(KEY_LANDSCAPE, v)?.apply(); bump() }

    var fakeTeammates: Boolean
        get() = available && unlocked && prefs?.getBoolean(KEY_FAKE_TEAM, false) ?: false
        set(v) { if (purgeIfUnavailable()) return; prefs?.edit()?.putBoolean(KEY_FAKE_TEAM, v)?.apply(); bump() }

    // 接力延迟测试:0=关,>0=延迟秒数(限 0..600)
    var relayTestDelayS: Int
        get() = if (available && unlocked) prefs?.getInt(KEY_RELAY_DELAY, 0) ?: 0 else 0
        set(v) { if (purgeIfUnavailable()) return; prefs?.edit()?.putInt(KEY_RELAY_DELAY, v.coerceIn(0, 600))?.apply(); bump() }

    /** 读取模拟导航开关,开着则随即关掉(一次性);返回读到的值。 */
    fun consumeSimulateNavi(): Boolean {
        // Purging first deletes values stored while tools were on, instead of only hiding them.
        if (purgeIfUnavailable()) return false
        val sim = simulateNavi
        // Only a true value is reset, so a false read causes no write and no revision bump.
        if (sim) {
            prefs?.edit()?.putBoolean(KEY_SIM, false)?.apply()
            bump()
        }
        return sim
    }

    /** 读取接力延迟秒数,大于 0 则随即清零(一次性);返回读到的值。 */
    fun consumeRelayTestDelayS(): Int {
        if (purgeIfUnavailable()) return 0
        // Same one-shot pattern: a stored 30 returns 30 and leaves 0, so the next call returns 0.
        val delayS = relayTestDelayS
        if (delayS > 0) {
            prefs?.edit()?.putInt(KEY_RELAY_DELAY, 0)?.apply()
            bump()
        }
        return delayS
    }

    /** 设定测试工具是否可用;不可用时清掉残留的开关值。 */
    fun applyTestTools(enabled: Boolean) {
        // Revision moves only on a real change, but the purge below runs on every call and removes
        // leftover keys even when the value is unchanged.
        if (testTools != enabled) { testTools = enabled; bump() }
        purgeIfUnavailable()
    }

    /** 不可用时撤销解锁并清掉所有开关值;返回是否不可用。 */
    private fun purgeIfUnavailable(): Boolean {
        if (available) return false
        val p = prefs ?: return true
        if (unlocked) unlocked = false
        // The edit and bump happen only when some switch key is present, so repeated purges do not
        // rewrite prefs.
        if (p.contains(KEY_SIM) || p.contains(KEY_RELAY_DELAY) ||
            p.contains(KEY_UNLOCKED) || p.contains(KEY_FAKE_TEAM) ||
            p.contains(KEY_SIM_RECORD) || p.contains(KEY_LANDSCAPE)) {
            p.edit()
                .remove(KEY_SIM).remove(KEY_RELAY_DELAY).remove(KEY_UNLOCKED)
                .remove(KEY_FAKE_TEAM).remove(KEY_SIM_RECORD).remove(KEY_LANDSCAPE).apply()
            bump(); return true
        }
        return true
    }

    /**
     * 连点解锁:连点满 [UNLOCK_TAPS] 次后在锁定/解锁之间切换,锁定时清掉全部开关。
     * 返回还差的次数(0=已切换);不可用时返回 [UNLOCK_TAPS]。
     */
    fun toggleUnlockTap(tapCount: Int): Int {
        if (purgeIfUnavailable()) return UNLOCK_TAPS
        // Example: tapCount 3 returns 4 and changes nothing; tapCount 7 or more toggles and
        // returns 0.
        val remaining = UNLOCK_TAPS - tapCount
        if (remaining > 0) return remaining
        if (unlocked) {
            // Locking sets every switch to off or 0 and drops the stored unlock, so the next
            // unlock starts with all switches cleared.
            prefs?.edit()?.putBoolean(KEY_SIM, false)?.putBoolean(KEY_FAKE_TEAM, false)
                ?.putBoolean(KEY_SIM_RECORD, false)?.putBoolean(KEY_LANDSCAPE, false)
                ?.putInt(KEY_RELAY_DELAY, 0)?.remove(KEY_UNLOCKED)?.apply()
            unlocked = false
        } else {
            prefs?.edit()?.putBoolean(KEY_UNLOCKED, true)?.apply()
            unlocked = true
        }
        bump()
        return 0
    }

    /** 诊断流水(内存 + prefs 落盘)。 */
    private val lock = Any()
    /**
     * Oldest entries come first; every access goes through lock.
     */
    private val ring = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so note formats the time under lock.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    /** 变更计数,供 Compose 观察刷新。 */
    var revision by mutableStateOf(0)
        private set

    /** 解锁闸:默认关,连点解锁后开。 */
    var unlocked by mutableStateOf(false)
        private set

    /** 当前流水快照。 */
    val events: List<String>
        get() = synchronized(lock) { ring.toList() }

    private fun bump() { revision++ }

    fun install(context: Context) {
        val app = context.applicationContext
        prefs = app.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // A failed lookup gives null, which is not in storeInstallers, so the install counts as a
        // test channel.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getInstallerPackageName(app.packageName)
            }
        }.getOrNull()
        // 非商店安装源视为测试渠道
        betaChannel = installer !in storeInstallers
        unlocked = prefs?.getBoolean(KEY_UNLOCKED, false) ?: false
        if (betaChannel) {
            synchronized(lock) {
                ring.clear()
                // Restores the stored log, dropping blank lines and keeping only the last
                // MAX_EVENTS entries.
                prefs?.getString(KEY_EVENTS, null)?.split('\n')?.filter { it.isNotBlank() }
                    ?.takeLast(MAX_EVENTS)?.forEach { ring.addLast(it) }
            }
        } else {
            // 非测试渠道:清掉流水,包括已落盘的
            synchronized(lock) { ring.clear() }
            prefs?.edit()?.remove(KEY_EVENTS)?.apply()
        }
        // Runs after loading, so a restored unlock is revoked and stored switches are removed if
        // testTools is off at this point.
        purgeIfUnavailable()
        bump()
    }

    /** 记录一条诊断(仅测试渠道;测试工具可用时同时写 Logcat)。 */
    fun note(text: String) {
        if (!betaChannel) return
        if (available) Log.i("galnevia", "[验证] $text")
        // Each line is the time, two spaces, then the text, e.g. "09:05:03.120  text".
        val line = synchronized(lock) { stamp.format(Date()) } + "  " + text
        // The joined snapshot is built under lock and written outside it, and each note rewrites
        // the whole stored log.
        val joined = synchronized(lock) {
            ring.addLast(line); while (ring.size > MAX_EVENTS) ring.removeFirst()
            ring.joinToString("\n")
        }
        prefs?.edit()?.putString(KEY_EVENTS, joined)?.apply()
        bump()
    }

    fun clearEvents() {
        // Clears both the memory ring and the stored copy, whatever the channel.
        synchronized(lock) { ring.clear() }
        prefs?.edit()?.remove(KEY_EVENTS)?.apply()
        bump()
    }
}
