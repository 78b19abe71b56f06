/*
 * Persists the single congestion-avoidance navigation flag through SharedPreferences; init must be
 * called first with a Context, because until then the setter silently discards every write.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 导航偏好,持久化在 SharedPreferences("galnevia" 文件)。
 */
object NaviPrefs {
    private const val KEY_AVOID_CONGESTION = "wt_navi_avoid_congestion"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Calling init again just replaces the stored handle.
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
    }

    /** 是否避免拥堵路段。默认 true;未 init 时也返回 true。 */
    var avoidCongestion: Boolean
        get() = prefs?.getBoolean(KEY_AVOID_CONGESTION, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_AVOID_CONGESTION, v)?.apply() }
}
