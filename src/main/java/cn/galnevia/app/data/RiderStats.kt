/*
 * Keeps the rider's career totals as Compose state in one singleton and mirrors them in the
 * "galnevia" SharedPreferences, so init must run before anything else; until then every entry
 * point returns early or does nothing. A finished ride enters through admits and recordRide, and
 * sync or fetchStats later merge in figures from the server. Totals are merged by taking the
 * larger value, and level fields are copied from the server. The cached account key is compared
 * with ProfileStore.accountId. When they don't match, the ownership gate clears the local figures
 * before any upload.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RiderStats {

    private const val KEY_TOTAL = "wt_total_distance_m"
    private const val KEY_GROWTH = "wt_growth"
    private const val KEY_LEVEL = "wt_level"
    private const val KEY_LEVEL_TITLE = "wt_level_title"
    private const val KEY_NEXT_GROWTH = "wt_next_growth"
    // nextGrowth 为 null 时无法放进 Int 偏好，用 -1 表示
    private const val NEXT_GROWTH_ABSENT = -1
    private const val KEY_ACCOUNT = "wt_distance_account"

    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later syncSoon calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var totalDistanceM by mutableStateOf(0L)
        private set

    var growth by mutableStateOf(0)
        private set

    /** 等级 + 头衔：取自服务端返回。 */
    var level by mutableStateOf(0)
        private set

    var levelTitle by mutableStateOf("")
        private set

    /** 下一等级门槛；没有时为 null。 */
    var nextGrowth by mutableStateOf<Int?>(null)
        private set

    /**
     * Integer division truncates, so 1999 m gives 1 km.
     */
    val totalKm: Int get() = (totalDistanceM / 1000).toInt()

    /**
     * Missing keys fall back to 0, an empty title or null, so a fresh install starts from zero.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        totalDistanceM = prefs.getLong(KEY_TOTAL, 0L)
        growth = prefs.getInt(KEY_GROWTH, 0)
        level = prefs.getInt(KEY_LEVEL, 0)
        levelTitle = prefs.getString(KEY_LEVEL_TITLE, "") ?: ""
        val next = prefs.getInt(KEY_NEXT_GROWTH, NEXT_GROWTH_ABSENT)
        // The -1 sentinel means a stored value of exactly -1 reads back as null.
        nextGrowth = if (next == NEXT_GROWTH_ABSENT) null else next
        rides = prefs.getInt(KEY_RIDES, 0)
        maxRideM = prefs.getLong(KEY_MAX_RIDE_M, 0L)
        ascentM = prefs.getInt(KEY_ASCENT_M, 0)
        loops = prefs.getInt(KEY_LOOPS, 0)
        topSpeedKmh = prefs.getInt(KEY_TOP_SPEED_KMH, 0)
        nightRides = prefs.getInt(KEY_NIGHT_RIDES, 0)
    }

    /**
     * 本程骑行是否计入生涯累计：**已登录 + 至少 100m + 归属已确认**（当前账号与缓存归属一致），
     * 缺一即拒。
     * @param quiet 为 true 时拒收不打日志。
     */
    fun admits(distanceM: Long, quiet: Boolean = false): Boolean {
        // Before init or while logged out, every ride is refused, and no log line is written.
        if (!::prefs.isInitialized || !ProfileStore.isLoggedIn()) return false
        // The threshold is inclusive: 99 m is refused and 100 m passes.
        if (distanceM < 100) return false
        if (!ownershipProven()) {
            if (!quiet) Log.d(
                "RiderStats",
                "本程 ${distanceM}m 不计入:归属未确认(未登录/换账号/user_id 未回填)",
            )
            return false
        }
        return true
    }

    /**
     * 把一程经 [admits] 放行后计入生涯累计：累加里程、趟数、爬升、环线、夜骑，
     * 更新单程最长与最高速，并即时落盘。
     *
     * @return 是否计入。
     */
    fun recordRide(c: RideCredit): Boolean {
        // This check is not quiet, so a refusal caused by unconfirmed ownership is logged here.
        if (!admits(c.distanceM)) return false
        totalDistanceM += c.distanceM
        rides += 1
        // Longest ride and top speed keep the maximum, while the other counters add up. For
        // example, rides of 3000 m then 1200 m leave maxRideM at 3000.
        maxRideM = maxOf(maxRideM, c.distanceM)
        ascentM += c.ascentM
        topSpeedKmh = maxOf(topSpeedKmh, c.maxSpeedKmh)
        if (c.isLoop) loops += 1
        // The night flag is worked out once and used for both the counter and the log suffix.
        val night = isNight(c.atMs)
        if (night) nightRides += 1
        // 本地快照即时落盘
        prefs.edit()
            .putLong(KEY_TOTAL, totalDistanceM)
            .putInt("wt_rs_rides", rides)
            .putLong("wt_rs_max_ride_m", maxRideM)
            .putInt("wt_rs_ascent_m", ascentM)
            .putInt("wt_rs_loops", loops)
            .putInt("wt_rs_top_speed_kmh", topSpeedKmh)
            .putInt("wt_rs_night_rides", nightRides)
            .apply()
        Log.d(
            "RiderStats",
            "本程 ${c.distanceM}m(${c.source})已计入生涯累计,现 ${totalDistanceM}m / 第 $rides 趟" +
                (if (night) " · 夜骑" else "") + (if (c.isLoop) " · 环线" else ""),
        )
        return true
    }

    /** 是否夜骑，判据见 [RideLedgerMath.isNight]。 */
    fun isNight(atMs: Long): Boolean = RideLedgerMath.isNight(atMs)

    /**
     * 把本机累计总里程同步到服务端（返回后与本机取 max）。
     * 未登录时静默跳过；失败不影响使用。
     */
    suspend fun sync() {
        if (!::prefs.isInitialized || !ProfileStore.isLoggedIn()) return
        // 上报前先按当前账号核对缓存归属
        val id = ProfileStore.accountId
        // The gate runs before the upload, so figures cached for another account are cleared first
        // and never reported under the current one.
        applyOwnershipGate(id, prefs.getString(KEY_ACCOUNT, null))
        // 仅在 CloudSync.profileNow() 时携带生涯汇总
        val career = if (CloudSync.profileNow()) careerBody() else null
        runCatching { Api.service.reportDistance(DistanceBody(totalDistanceM, career)) }
            .onSuccess {
                // The total keeps the larger value. Local 5200 m and server 5000 m keep 5200, but
                // growth, level and title are taken from the server as they are.
                applyStats(it, maxOf(totalDistanceM, it.totalDistanceM))
                // 携带了汇总时，用服务端回传的汇总收敛本地
                if (career != null) it.career?.let(::applyCareer)
            }
            .onFailure { Log.d("RiderStats", "总里程同步失败(不影响使用): ${it.message}") }
    }

    /** 当前本地生涯汇总快照，随 [sync] 上报。 */
    private fun careerBody() = CareerBody(
        rides = rides.toLong(),
        maxRideM = maxRideM,
        ascentM = ascentM.toLong(),
        loops = loops.toLong(),
        topSpeedKmh = topSpeedKmh.toLong(),
        nightRides = nightRides.toLong(),
    )

    /** 服务端回传的生涯汇总逐维度取 max 并入本地；各计数先钳到 [0, Int.MAX_VALUE]。 */
    internal fun applyCareer(c: CareerBody) {
        if (!::prefs.isInitialized) return
        // Clamping turns a negative server count into 0, so the local value wins the max. A count
        // above Int.MAX_VALUE becomes Int.MAX_VALUE.
        rides = maxOf(rides, c.rides.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        // maxRideM is a Long on both sides, so it is compared without clamping.
        maxRideM = maxOf(maxRideM, c.maxRideM)
        ascentM = maxOf(ascentM, c.ascentM.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        loops = maxOf(loops, c.loops.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        topSpeedKmh = maxOf(topSpeedKmh, c.topSpeedKmh.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        nightRides = maxOf(nightRides, c.nightRides.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        prefs.edit()
            .putInt("wt_rs_rides", rides)
            .putLong("wt_rs_max_ride_m", maxRideM)
            .putInt("wt_rs_ascent_m", ascentM)
            .putInt("wt_rs_loops", loops)
            .putInt("wt_rs_top_speed_kmh", topSpeedKmh)
            .putInt("wt_rs_night_rides", nightRides)
            .apply()
    }

    /**
     * 归属闸：归属未确认时清掉总里程/等级；缓存归属属于另一个账号时，
     * 再清掉生涯统计与徽章。之后把当前账号记为缓存归属。
     */
    internal fun applyOwnershipGate(id: String?, owner: String?) {
        if (!::prefs.isInitialized) return
        // Three cases: id A with owner null clears the total and level only; id A with owner B
        // also wipes career stats and badges; a null or empty id clears the total and records no
        // owner.
        val proven = provenOwnership(id, owner)
        val switched = !id.isNullOrEmpty() && !owner.isNullOrEmpty() && owner != id
        if (!proven) clearStats()
        if (switched) {
            resetForAccountSwitch()
            BadgeStore.purgeAll()
        }
        // The owner is written only when it changes and the id is non-empty, which avoids a
        // redundant write on every sync.
        if (!id.isNullOrEmpty() && owner != id) {
            prefs.edit().putString(KEY_ACCOUNT, id).apply()
        }
    }

    /** 清空生涯统计（内存与磁盘）。 */
    internal fun resetForAccountSwitch() {
        rides = 0
        maxRideM = 0L
        ascentM = 0
        loops = 0
        topSpeedKmh = 0
        nightRides = 0
        if (::prefs.isInitialized) {
            prefs.edit()
                .remove(KEY_RIDES)
                .remove(KEY_MAX_RIDE_M)
                .remove(KEY_ASCENT_M)
                .remove(KEY_LOOPS)
                .remove(KEY_TOP_SPEED_KMH)
                .remove(KEY_NIGHT_RIDES)
                .apply()
        }
    }

    /**
     * 拉取本人的骑行统计并更新本地；归属已确认时总里程与本机取 max，否则以服务端为准。
     * 未登录/拉取失败静默跳过。
     */
    suspend fun fetchStats() {
        if (!::prefs.isInitialized || !ProfileStore.isLoggedIn()) return
        runCatching { Api.service.myStats() }
            .onSuccess {
                // Without confirmed ownership the server value replaces the local one. Local 8000
                // m with server 3000 m becomes 3000.
                val reported = if (ownershipProven()) maxOf(totalDistanceM, it.totalDistanceM) else it.totalDistanceM
                applyStats(it, reported)
                // The first-ride and rally values are handed to RiderTagStore on every successful
                // fetch.
                RiderTagStore.adoptServerStats(it.firstRideCount, it.rallyCompleted)
            }
            .onFailure { Log.d("RiderStats", "骑行统计拉取失败(不影响使用): ${it.message}") }
    }

    /** 缓存归属已回填且等于当前账号。 */
    private fun ownershipProven(): Boolean {
        if (!::prefs.isInitialized) return false
        val id = ProfileStore.accountId
        return provenOwnership(id, prefs.getString(KEY_ACCOUNT, null))
    }

    /** 归属纯函数：当前账号非空且与缓存归属一致。 */
    @VisibleForTesting
    internal fun provenOwnership(id: String?, owner: String?): Boolean =
        !id.isNullOrEmpty() && owner == id

    /** 在自有作用域里发起一次 [sync]，给没有外部 scope 的调用点用。 */
    fun syncSoon() { scope.launch { sync() } }

    /**
     * Callers have already checked that prefs is initialized. Only the total and level fields are
     * written here; career counters stay as they are.
     */
    private fun applyStats(r: DistanceResult, distanceM: Long) {
        totalDistanceM = distanceM
        growth = r.growth
        level = r.level
        levelTitle = r.levelTitle
        nextGrowth = r.nextGrowth
        prefs.edit()
            .putLong(KEY_TOTAL, distanceM)
            .putInt(KEY_GROWTH, r.growth)
            .putInt(KEY_LEVEL, r.level)
            .putString(KEY_LEVEL_TITLE, r.levelTitle)
            .putInt(KEY_NEXT_GROWTH, r.nextGrowth ?: NEXT_GROWTH_ABSENT)
            .apply()
    }

    /** 重置总里程与等级（内存与磁盘）。 */
    private fun clearStats() {
        // The total is saved as 0 rather than removed, so init reads 0 either way.
        totalDistanceM = 0L
        growth = 0
        level = 0
        levelTitle = ""
        nextGrowth = null
        if (::prefs.isInitialized) {
            prefs.edit()
                .putLong(KEY_TOTAL, 0L)
                .remove(KEY_GROWTH)
                .remove(KEY_LEVEL)
                .remove(KEY_LEVEL_TITLE)
                .remove(KEY_NEXT_GROWTH)
                .apply()
        }
    }

    /** 清空全部本地统计，并移除总里程与缓存归属。 */
    fun purgeAll() {
        // Clearing first and then removing KEY_TOTAL and KEY_ACCOUNT leaves no owner, so the next
        // gate treats the cache as unconfirmed.
        clearStats()
        resetForAccountSwitch()
        if (::prefs.isInitialized) {
            prefs.edit()
                .remove(KEY_TOTAL)
                .remove(KEY_ACCOUNT)
                .apply()
        }
    }

    /** 保留签名，不做任何改动。 */
    @VisibleForTesting
    internal fun debugStageLevel(level: Int, title: String) {
    }

    /** 直接注入里程生涯断面(累计 + 第几趟)。 */
    @VisibleForTesting
    internal fun debugStageCareer(distanceM: Long, rides: Int) {
        // Only the in-memory state changes; nothing is saved, so the next init restores the saved
        // values.
        totalDistanceM = distanceM
        this.rides = rides
    }

    // ---- 骑行生涯统计 ----
    const val KEY_RIDES = "wt_rs_rides"
    const val KEY_MAX_RIDE_M = "wt_rs_max_ride_m"
    const val KEY_ASCENT_M = "wt_rs_ascent_m"
    const val KEY_LOOPS = "wt_rs_loops"
    const val KEY_TOP_SPEED_KMH = "wt_rs_top_speed_kmh"
    const val KEY_NIGHT_RIDES = "wt_rs_night_rides"

    /** 骑行趟数。 */
    var rides by mutableStateOf(0)
        private set

    /** 单程最长里程 m。 */
    var maxRideM by mutableStateOf(0L)
        private set

    /** 累计爬升 m。 */
    var ascentM by mutableStateOf(0)
        private set

    /** 环线趟数。 */
    var loops by mutableStateOf(0)
        private set

    /** 最高速 km/h。 */
    var topSpeedKmh by mutableStateOf(0)
        private set

    /** 夜骑趟数(判据见 [isNight])。 */
    var nightRides by mutableStateOf(0)
        private set

}
