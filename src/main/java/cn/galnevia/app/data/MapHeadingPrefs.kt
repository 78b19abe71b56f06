/*
 * Keeps one shared heading-follow flag for both pages, falling back to a per-page default while
 * unset. The Context overloads wrap SharedPreferences in a Store and delegate to the Store
 * overloads, which migrate the legacy ride key before every read or write.
 */
package cn.galnevia.app.data

import android.content.Context

/**
 * 地图是否随朝向旋转的偏好：骑行页默认跟随，首页默认北上；用户手动设过后以设置为准。
 */
object MapHeadingPrefs {
    private const val PREFS = "galnevia"
    const val KEY = "wt_map_heading_follow"
    const val LEGACY_RIDE_KEY = "wt_ride_map_heading_up"

    enum class Page { HOME, RIDE }

    fun get(ctx: Context, page: Page): Boolean = get(prefsStore(ctx), page)

    fun chosen(ctx: Context): Boolean? = chosen(prefsStore(ctx))

    fun set(ctx: Context, v: Boolean) = set(prefsStore(ctx), v)

    /**
     * Key-value abstraction that lets the preference logic run without a Context.
     */
    interface Store {
        fun contains(key: String): Boolean
        fun getBoolean(key: String): Boolean
        fun putBoolean(key: String, v: Boolean)
        fun remove(key: String)
    }

    /** 分页默认值：骑行=true / 首页=false */
    fun defaultFor(page: Page): Boolean = when (page) {
        Page.RIDE -> true
        Page.HOME -> false
    }

    /** 有用户设置则用设置，否则按分页默认值 */
    fun get(store: Store, page: Page): Boolean {
        migrate(store)
        return if (store.contains(KEY)) store.getBoolean(KEY) else defaultFor(page)
    }

    /** null = 用户没手动设过 */
    fun chosen(store: Store): Boolean? {
        migrate(store)
        return if (store.contains(KEY)) store.getBoolean(KEY) else null
    }

    fun set(store: Store, v: Boolean) {
        migrate(store)
        store.putBoolean(KEY, v)
    }

    /** 老的骑行键为 false 且没有新键时写入 KEY=false，然后删除老键 */
    fun migrate(store: Store) {
        if (!store.contains(LEGACY_RIDE_KEY)) return
        // Only a legacy false is carried over; a legacy true equals the ride default, so dropping
        // it leaves the ride page unchanged.
        if (!store.contains(KEY) && !store.getBoolean(LEGACY_RIDE_KEY)) {
            store.putBoolean(KEY, false)
        }
        // Removed even when KEY already existed, so later calls return early and migration happens
        // once.
        store.remove(LEGACY_RIDE_KEY)
    }

    private fun prefsStore(ctx: Context): Store {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return object : Store {
            override fun contains(key: String) = p.contains(key)
            // Missing keys read as false; callers check contains first.
            override fun getBoolean(key: String) = p.getBoolean(key, false)
            // apply commits asynchronously, while the in-memory SharedPreferences already reflects
            // the new value.
            override fun putBoolean(key: String, v: Boolean) { p.edit().putBoolean(key, v).apply() }
            override fun remove(key: String) { p.edit().remove(key).apply() }
        }
    }
}
