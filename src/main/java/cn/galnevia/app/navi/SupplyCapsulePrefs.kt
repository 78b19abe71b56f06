package cn.galnevia.app.navi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/**
 * 沿途补给胶囊的本机开关(我的 › 设置 › 导航),持久化在 SharedPreferences("galnevia" 文件)。
 * 默认开;读它的界面随之刷新。
 */
object SupplyCapsulePrefs {
    private const val KEY_ON = "wt_supply_capsule_on"
    private var prefs: SharedPreferences? = null
    private val state = mutableStateOf(true)

    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE).also {
            state.value = it.getBoolean(KEY_ON, true)
        }
    }

    var on: Boolean
        get() = state.value
        set(v) {
            state.value = v
            prefs?.edit()?.putBoolean(KEY_ON, v)?.apply()
        }
}
