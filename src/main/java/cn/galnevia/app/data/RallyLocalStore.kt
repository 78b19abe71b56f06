/*
 * Keeps per-device state about joined rides in SharedPreferences. The main record is a JSON list
 * of joined entries, newest first and capped at 12. Alongside it sit several comma-joined rideId
 * lists: navigation arrival, share prompts asked and pending, and auto-opened rides. There is also
 * a per-ride auto-navigation stamp. init must run first; until prefs is set, reads return empty,
 * false or null and writes are skipped. The joined list is cached in memory after its first read
 * and replaced on each save, while the other lists are reread from prefs on every call.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 拼友加入的拼车及相关状态的本地存储(SharedPreferences)。
 *
 * 约束:**上限 12(FIFO,超出顶掉最旧)**。
 */
object RallyLocalStore {
    /**
     * v2 holds a JSON array of Joined; v1 held a plain comma-joined rideId list, read only when v2
     * is absent and removed on the next save.
     */
    private const val KEY = "wt.rally.joined.v2"
    private const val LEGACY_KEY = "wt.rally.joined.v1"
    private const val KEY_NAVI_ARRIVED = "wt.rally.naviarrived.v1"    // 导航已到达的 rideId
    private const val KEY_SHARE_ASKED = "wt.rally.shareasked.v1"      // 共享询问已弹过的 rideId
    private const val KEY_SHARE_PROMPT = "wt.rally.shareprompt.v1"    // 待询问的 rideId 列表
    private const val KEY_AUTO_OPENED = "wt.rally.autoopened.v1"      // 已自动打开过的 rideId
    private const val KEY_LAST_SHARING = "wt.rally.sharing.v1"        // 当前/最近共享位置的拼车
    private const val KEY_AUTO_NAV = "wt.rally.autonav.v1"            // per ride:已 auto-nav 到的 departedAt
    /**
     * Cap shared by the joined, navi-arrived, asked, prompt and auto-opened lists; new ids are
     * prepended, so take(MAX) drops the oldest from the tail.
     */
    private const val MAX = 12

    @Serializable
    data class Joined(val rideId: String, val title: String = "")

    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val entryList by lazy { ListSerializer(Joined.serializer()) }

    /**
     * Null means the next getEntries call rereads prefs; Volatile makes a replaced list visible to
     * other threads.
     */
    @Volatile private var cache: List<Joined>? = null
    private var prefs: SharedPreferences? = null

    /** 初始化存储,并初始化 RallyAutoShare。 */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // Reset so that a later init rereads the store instead of serving the old list.
        cache = null
        RallyAutoShare.init(context)
    }

    fun getEntries(): List<Joined> {
        cache?.let { return it }
        val p = prefs ?: return emptyList()
        val v2 = p.getString(KEY, null)
        val res = if (v2 != null) {
            // Undecodable JSON yields an empty list, which is cached; the stored string stays
            // until the next save overwrites it.
            runCatching { json.decodeFromString(entryList, v2) }.getOrDefault(emptyList())
        } else {
            // 一次性迁移 v1:逗号串 → 每项 title 留空
            val v1 = p.getString(LEGACY_KEY, null)
            // Example: "a,,b" becomes Joined("a") and Joined("b") with empty titles; the result is
            // only cached here and is written as v2 on the next save.
            if (v1 != null) v1.split(',').filter { it.isNotBlank() }.map { Joined(it) } else emptyList()
        }
        cache = res
        return res
    }

    fun getJoined(): List<String> = getEntries().map { it.rideId }

    fun has(rideId: String): Boolean = getEntries().any { it.rideId == rideId }

    /** 读 rideId 对应的 title;没有或为空就 null。 */
    fun titleOf(rideId: String): String? =
        getEntries().firstOrNull { it.rideId == rideId }?.title?.takeIf { it.isNotBlank() }

    /** 新加入或改标题;已存在则移到最前。FIFO 12。 */
    fun remember(rideId: String, title: String? = null) {
        val list = getEntries().toMutableList()
        val idx = list.indexOfFirst { it.rideId == rideId }
        // A null or blank title keeps the stored one; for a new ride idx is -1, getOrNull gives
        // null and the title becomes "".
        val keepTitle = title?.takeIf { it.isNotBlank() }
            ?: list.getOrNull(idx)?.title
            ?: ""
        list.removeAll { it.rideId == rideId }
        list.add(0, Joined(rideId, keepTitle))
        // Example: with 12 entries and a new rideId, the new entry lands at index 0 and take(12)
        // drops the previous last entry.
        save(list.take(MAX))
    }

    fun forget(rideId: String) {
        val list = getEntries().toMutableList()
        list.removeAll { it.rideId == rideId }
        save(list)
        // 一并清掉这拼车的抵达标记 / 自动开始痕迹
        setNaviArrived(naviArrivedSet().filter { it != rideId })
        clearAutoOpened(rideId)
    }

    /** 这次拼车导航是否已标记到达。 */
    fun naviArrivedAtEnd(rideId: String): Boolean = naviArrivedSet().contains(rideId)

    /** 标记导航已到达一次(FIFO 12)。 */
    fun markNaviArrivedAtEnd(rideId: String) {
        val s = naviArrivedSet()
        if (s.contains(rideId)) return
        // The new id goes first, and setNaviArrived trims the list to 12.
        setNaviArrived(listOf(rideId) + s)
    }

    private fun naviArrivedSet(): List<String> {
        val raw = prefs?.getString(KEY_NAVI_ARRIVED, null) ?: return emptyList()
        return raw.split(',').filter { it.isNotBlank() }
    }

    private fun setNaviArrived(list: List<String>) {
        val e = prefs?.edit() ?: return
        // An empty list removes the key instead of storing an empty string.
        if (list.isEmpty()) e.remove(KEY_NAVI_ARRIVED) else e.putString(KEY_NAVI_ARRIVED, list.take(MAX).joinToString(","))
        e.apply()
    }

    /** 当前/最近共享位置的拼车;写 null/空 清掉。 */
    var lastSharingRideId: String?
        get() = prefs?.getString(KEY_LAST_SHARING, null)?.takeIf { it.isNotBlank() }
        set(v) {
        val e = prefs?.edit() ?: return
        // A blank value clears the key, matching the getter, which reads blank as null.
        if (v.isNullOrBlank()) e.remove(KEY_LAST_SHARING) else e.putString(KEY_LAST_SHARING, v)
        e.apply()
    }

    /** 共享询问是否已弹过。 */
    fun sharingAsked(rideId: String): Boolean = askedSet().contains(rideId)

    fun markSharingAsked(rideId: String) {
        val s = askedSet()
        if (rideId in s) return
        val e = prefs?.edit() ?: return
        // Prepend, then trim to 12, so the oldest asked ride falls off the list.
        e.putString(KEY_SHARE_ASKED, (listOf(rideId) + s).take(MAX).joinToString(","))
        e.apply()
    }

    private fun askedSet(): List<String> {
        val raw = prefs?.getString(KEY_SHARE_ASKED, null) ?: return emptyList()
        return raw.split(',').filter { it.isNotBlank() }
    }

    /** 标记该拼车欠一次共享询问;FIFO 上限 12。 */
    fun markSharePrompt(rideId: String) {
        val p = getSharePromptSet()
        // A ride that is already pending moves to the front instead of being duplicated.
        val updated = (listOf(rideId) + p.filter { it != rideId }).take(MAX)
        // 同时从已询问列表移除该 rideId
        val askedNow = askedSet().filter { it != rideId }
        val e = prefs?.edit() ?: return
        e.putString(KEY_SHARE_PROMPT, updated.joinToString(","))
        // Dropping the id from the asked list lets the prompt count as fresh again; both keys
        // change in one editor and one apply.
        if (askedNow.isEmpty()) e.remove(KEY_SHARE_ASKED) else e.putString(KEY_SHARE_ASKED, askedNow.joinToString(","))
        e.apply()
    }

    /** 该拼车是否仍欠一次共享询问。 */
    fun sharePromptPending(rideId: String): Boolean = getSharePromptSet().contains(rideId)

    /** 领走这次询问机会(置 asked)并把它从待询问队列移除,返回是否真有询问待发。 */
    fun takeSharePrompt(rideId: String): Boolean {
        val p = getSharePromptSet()
        // Returns false without marking asked when nothing is pending, so the true result is given
        // only once per markSharePrompt.
        if (rideId !in p) return false
        val updated = p.filter { it != rideId }
        val e = prefs?.edit() ?: return false
        if (updated.isEmpty()) e.remove(KEY_SHARE_PROMPT) else e.putString(KEY_SHARE_PROMPT, updated.joinToString(","))
        e.apply()
        // Asked is recorded through its own editor, after the pending entry has been removed.
        markSharingAsked(rideId)
        return true
    }

    private fun getSharePromptSet(): List<String> {
        val raw = prefs?.getString(KEY_SHARE_PROMPT, null) ?: return emptyList()
        return raw.split(',').filter { it.isNotBlank() }
    }

    fun autoOpened(rideId: String): Boolean = getAutoOpenedSet().contains(rideId)

    /** 标记拼车已自动打开过一次,别重复(FIFO 12)。 */
    fun markAutoOpened(rideId: String) {
        val s = getAutoOpenedSet()
        if (rideId in s) return
        val e = prefs?.edit() ?: return
        // Uses the same prepend-and-cap scheme as markSharingAsked.
        e.putString(KEY_AUTO_OPENED, (listOf(rideId) + s).take(MAX).joinToString(","))
        e.apply()
    }

    /** 清掉该拼车的 auto-opened 痕迹。 */
    fun clearAutoOpened(rideId: String) {
        val s = getAutoOpenedSet()
        // Nothing to write if the id is absent.
        if (rideId !in s) return
        val e = prefs?.edit() ?: return
        val next = s.filter { it != rideId }
        if (next.isEmpty()) e.remove(KEY_AUTO_OPENED) else e.putString(KEY_AUTO_OPENED, next.joinToString(","))
        e.apply()
    }

    private fun getAutoOpenedSet(): List<String> {
        val raw = prefs?.getString(KEY_AUTO_OPENED, null) ?: return emptyList()
        return raw.split(',').filter { it.isNotBlank() }
    }

    // per ride:已对哪个 departedAt 自动导航过。不设 FIFO。
    fun autoNavDone(rideId: String, departedAt: String): Boolean =
        prefs?.getString("$KEY_AUTO_NAV.$rideId", null) == departedAt

    /**
     * Each ride has its own key, such as the prefix plus ".r7", holding one departedAt string; a
     * new mark overwrites it, so autoNavDone matches only the last value marked.
     */
    fun markAutoNavDone(rideId: String, departedAt: String) {
        (prefs?.edit() ?: return)
            .putString("$KEY_AUTO_NAV.$rideId", departedAt).apply()
    }

    private fun save(list: List<Joined>) {
        // The cache is set before the prefs check, so without init the list still lives in memory.
        cache = list
        val e = prefs?.edit() ?: return
        e.putString(KEY, json.encodeToString(entryList, list))
        // Removing the v1 key completes the one-time migration once v2 is written.
        e.remove(LEGACY_KEY)
        e.apply()
    }

    /**
     * 清空**本设备**的拼车/分享状态。
     *
     * @param keepLastSharing true → 保留 LAST_SHARING 及 RallyAutoShare 的状态;false → 一并清掉。
     */
    fun purgeAll(keepLastSharing: Boolean = false) {
        // Set to an empty list rather than null, so later reads return empty without reparsing
        // prefs.
        cache = emptyList()
        val e = prefs?.edit() ?: return
        e.remove(KEY)
        e.remove(LEGACY_KEY)
        e.remove(KEY_SHARE_ASKED)
        e.remove(KEY_NAVI_ARRIVED)
        e.remove(KEY_SHARE_PROMPT)
        e.remove(KEY_AUTO_OPENED)
        if (!keepLastSharing) e.remove(KEY_LAST_SHARING)
        e.apply()
        // RallyAutoShare is cleared only when keepLastSharing is false, after this editor has been
        // applied.
        if (!keepLastSharing) RallyAutoShare.clear()
    }
}
