/*
 * Reads and writes the landscape switch through an injected boolean store, treating a null store
 * or a null value as off.
 */
package cn.galnevia.app.data

/**
 * 横屏总开关持久化的纯逻辑（无平台依赖，底层存储经 [Store] 注入）。
 * 开关的写入与读取都经由本处，键名在本处固定。默认 false（关=仅竖屏）。
 */
object LandscapeFlagPrefs {
    /** 该开关在底层存储中使用的键。 */
    const val KEY = "wt_landscape_enabled"

    /** 底层存储的最小接口：读/写一个布尔键。 */
    interface Store {
        fun getBoolean(key: String, def: Boolean): Boolean
        fun putBoolean(key: String, v: Boolean)
    }

    /** 读当前开关。无键 → false。 */
    fun read(store: Store?): Boolean = store?.getBoolean(KEY, false) ?: false

    /** 保存开关；null 视同关（回默认 false）；返回最终值。重复写同值幂等。 */
    fun save(store: Store?, server: Boolean?): Boolean {
        val v = server ?: false
        // Writes only when the stored value differs, so repeated saves of one value skip the
        // write.
        if (store != null && store.getBoolean(KEY, false) != v) store.putBoolean(KEY, v)
        return v
    }
}
