/*
 * Fetches badge presets once through ClubBackend.api, filters and sorts them, and caches a
 * non-empty result for later load calls.
 */
package cn.galnevia.app.data

import java.util.concurrent.CancellationException

/** 预设档位解析 + 缓存 + 创建时点选状态机纯逻辑。 */
object ClubBadgePresets {
    val RANGE = 1..8

    @Volatile
    private var cached: List<ClubBadgePreset> = emptyList()

    /** 校验：档位须在 1..8、URL 非空、档号去重；结果按档号升序。 */
    fun clean(items: List<ClubBadgePreset>): List<ClubBadgePreset> {
        val seen = HashSet<Int>()
        // seen.add returns false for a repeat, so the first entry per preset number wins; e.g.
        // [3,a],[3,b],[1,c] gives [1,c],[3,a].
        return items.filter { it.preset in RANGE && it.url.isNotEmpty() && seen.add(it.preset) }.sortedBy { it.preset }
    }

    /** 创建时点选：再点同一档 = 取消预设（返回 null）；否则 = 选中该档。 */
    fun tapInCreate(current: Int?, tapped: Int): Int? = if (current == tapped) null else tapped

    /** 拉一次并落缓存；失败/为空降级 []。已缓存不重拉。 */
    suspend fun load(): List<ClubBadgePreset> {
        if (cached.isNotEmpty()) return cached
        val fresh = try {
            clean(ClubBackend.api.badgePresets())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // An empty result is not cached, so the next load call fetches again.
        if (fresh.isNotEmpty()) cached = fresh
        return fresh
    }
}
