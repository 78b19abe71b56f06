package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 徽章 "seen" 集合 (纯客户端) — 记录已庆祝过哪些徽章, 让解锁庆祝只弹一次.
 *
 * key 用 [stableId] 从 `resources.getResourceEntryName` 派生的稳定 id (取不到退化为 "t:" 前缀 + 标题),
 * 而不是会随资源重排变化的 resId 数字.
 */
object BadgeStore {

    /** 旧 id → 新 id 的改名映射, 让已庆祝过的徽章在改名后仍算已 seen. */
    val REKEYED = mapOf("badge_km_5000" to "badge_km_5000@10000")

    private const val KEY = "wt_badges_seen"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
    }

    /** 当前已 seen 的 id 集合; 未 init 时为空. */
    private fun seen(): Set<String> = prefs?.getStringSet(KEY, emptySet()).orEmpty()

    /** 徽章的稳定 id — 优先 drawable entry 名("badge_km_500"), 取不到退化 "t:<title>". */
    fun stableId(context: Context, art: Int, title: String): String {
        // art 0 means there is no drawable, and a failed lookup also falls back to the title-based
        // key.
        val name = if (art != 0) runCatching { context.resources.getResourceEntryName(art) }
            .getOrElse { "t:$title" } else "t:$title"
        // Renames apply after derivation, so both entry names and "t:" keys pass through unless
        // listed.
        return REKEYED[name] ?: name
    }

    /** 该徽章是否已庆祝过 (已 seen → 不再弹). */
    fun isSeen(id: String): Boolean = id in seen()

    /**
     * 把这批 id 并入已 seen 集合; 未 init 或 ids 为空时不动.
     */
    fun markSeen(ids: Collection<String>) {
        val p = prefs ?: return
        if (ids.isEmpty()) return
        // Copied into a new set; the set returned by SharedPreferences must not be modified in
        // place.
        val cur = seen().toMutableSet()
        cur.addAll(ids)
        // apply() writes asynchronously, but reads in this process see the new set at once.
        p.edit().putStringSet(KEY, cur).apply()
    }

    /** 清掉整个已 seen 集合. */
    fun purgeAll() {
        prefs?.edit()?.remove(KEY)?.apply()
    }
}
