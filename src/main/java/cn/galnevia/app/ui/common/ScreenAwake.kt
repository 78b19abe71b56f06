package cn.galnevia.app.ui.common

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.Window
import android.view.WindowManager

/**
 * 屏幕常亮单一入口——全局「常亮」开关 + 强制常亮引用计数。Window.FLAG_KEEP_SCREEN_ON 由
 * 此统一添加/清除。
 *
 * 两个独立驱动源：① 全局开关 alwaysOn；② 强制常亮 hold/release 引用计数。
 * apply：开关 ON 或 计数 > 0 任一即 FLAG ON，仅两者都退才清。开关持久化走 prefs。
 */
object ScreenAwake {
    private const val TAG = "ScreenAwake"

    // 持久化键
    private const val KEY_ALWAYS_ON = "wt_screen_always_on"

    // prefs 由 init 注入；未注入时开关不持久化，读取按默认 ON
    private var prefs: SharedPreferences? = null
    /**
     * Without init, writes to alwaysOn are discarded and reads stay ON.
     */
    fun init(context: Context) { prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE) }

    /** 全局常亮开关——默认 ON；未设置 → ON。 */
    var alwaysOn: Boolean
        get() = prefs?.getBoolean(KEY_ALWAYS_ON, true) ?: true
        set(v) { prefs?.edit()?.putBoolean(KEY_ALWAYS_ON, v)?.apply() }

    private var count = 0 // 强制常亮引用计数
    fun hold(window: Window?, who: String) { count++; Log.d(TAG, "屏幕常亮 +1 = $count($who)"); apply(window) }
    /**
     * The floor at zero stops an extra release from pushing the count negative and cancelling a
     * later hold.
     */
    fun release(window: Window?, who: String) { if (count > 0) count--; Log.d(TAG, "屏幕常亮 -1 = $count($who)"); apply(window) }

    // 计数 > 0 一律常亮；否则按开关
    fun apply(window: Window?) {
        // With a null window the count still changes. The flag only catches up on the next apply
        // with a real window.
        val w = window ?: return
        if (alwaysOn || count > 0) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
