/*
 * Stores the ride top card's expanded state as one boolean in private shared preferences, and
 * reads it back as expanded when never saved.
 */
package cn.galnevia.app.data

import android.content.Context

/**
 * 骑行顶部卡 展开/收起 偏好(持久化).
 */
object RideCardPrefs {
    private const val PREFS = "galnevia"
    internal const val KEY = "ride.card.expanded"

    /** 上次偏好; 从没存过 = 展开. */
    fun get(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun set(ctx: Context, expanded: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, expanded).apply()
    }
}
