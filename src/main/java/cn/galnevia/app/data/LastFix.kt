/*
 * Caches the latest device fix with a monotonic timestamp and hands it out as a planning start
 * point while it is younger than a maximum age. update checks and stores coordinates, and fresh
 * reads them back. locateOnce first tries fresh, then checks permission, then runs one Baidu
 * single-shot request; a successful callback goes through update and then fresh. usable and
 * terminal sort each callback into success, failure or ignore.
 */
package cn.galnevia.app.data

import android.content.Context
import android.os.SystemClock
import android.util.Log

import cn.galnevia.app.diag.DiagLocation
import cn.galnevia.app.ui.map.hasLocationPermission

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import kotlin.coroutines.resume
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 最近一次定位缓存，供 AI 出行规划作默认起点。
 *
 *  - [fresh]：10 分钟内有定位 → 返回该定位；
 *  - [locateOnce]：缓存缺失时主动发起一次单次定位。
 */
object LastFix {
    /**
     * NaN coordinates and a zero timestamp mean no fix yet; fresh tests atMs, not the coordinates.
     */
    @Volatile private var lat: Double = Double.NaN
    @Volatile private var lon: Double = Double.NaN
    @Volatile private var atMs: Long = 0L

    /** 调试用：非空时 [fresh] 忽略过期判断，始终返回该值。 */
    @Volatile internal var debugFix: AiPlanPt? = null

    /** 写入一次定位（忽略非有限值与 0/0 占位坐标）。 */
    fun update(lat: Double, lon: Double) {
        if (lat.isInfinite() || lat.isNaN()) return
        if (lon.isInfinite() || lon.isNaN()) return
        // A fix is dropped only when both values are near zero, so (0.0005, 120.0) is still
        // stored.
        if (abs(lat) < 0.001 && abs(lon) < 0.001) return   // 0/0 占位坐标不写入
        this.lat = lat
        this.lon = lon
        // Time since boot, so changes to the wall clock do not affect expiry.
        this.atMs = SystemClock.elapsedRealtime()
        // 通知诊断：定位已到手。
        DiagLocation.fixArrived()
    }

    /**
     * 未过期（[maxAgeMs] 内）的最近定位，否则 null。
     *
     * 注意：[debugFix] 非空时**无视过期判断、直接返回**。
     */
    fun fresh(maxAgeMs: Long = 10 * 60 * 1000): AiPlanPt? {
        debugFix?.let { return it }
        if (atMs == 0L) return null
        // Example: stored at 1,000,000 ms and now 1,700,000 ms with the default 600,000 ms limit
        // gives an age of 700,000, which is too old, so the result is null.
        if (SystemClock.elapsedRealtime() - atMs > maxAgeMs) return null
        return AiPlanPt(lat, lon, "我的位置")
    }

    /**
     * 最近一次真实定位的 elapsedRealtime 时间戳（0 表示尚无定位）；不受 [debugFix] 影响。
     */
    val updatedAtMs: Long get() = atMs

    const val LIVE_MAX_RADIUS_M = 500.0

    /**
     * 主动单次定位——有未过期的 [LastFix] 时直接用，缺失才触发一次定位。
     *
     * 流程：
     * 1. debug 注入 / [maxAgeMs] 内有定位 → 直接返回；
     * 2. 权限未授 → null；
     * 3. 启动百度单次定位，BD09 坐标系，不解析地址；
     *    回调成功 → [update] → [fresh]；locType 不在成功集合 → null；
     * 4. [timeoutMs] 内未收到结果 → null，并注销监听、停止定位。
     */
    suspend fun locateOnce(
        ctx: Context,
        timeoutMs: Long = 8_000L,
        maxAgeMs: Long = 10 * 60 * 1000,
    ): AiPlanPt? {
        // A cached or debug fix skips both the permission check and the request.
        fresh(maxAgeMs)?.let { return it }
        if (!hasLocationPermission(ctx)) return null
        // 通知诊断：已发出定位请求。
        DiagLocation.requested()
        // The client is built, configured and started on the main dispatcher.
        return withContext(Dispatchers.Main) {
            // On timeout the continuation is cancelled and the whole call returns null.
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine { cont ->
                    var listener: BDAbstractLocationListener? = null
                    // If the constructor throws, the call returns null at once instead of
                    // propagating the exception.
                    val client: LocationClient? = runCatching {
                        LocationClient(ctx.applicationContext)
                    }.getOrNull()
                    if (client == null) {
                        cont.resume(null)
                        return@suspendCancellableCoroutine
                    }
                    listener = object : BDAbstractLocationListener() {
                        override fun onReceiveLocation(loc: BDLocation?) {
                            val ok = usable(loc)
                            val terminalFail = !ok && terminal(loc)
                            // A callback with a success locType but rejected coordinates is
                            // neither ok nor terminal, so it is ignored and the call waits for
                            // another callback or the timeout.
                            if (!ok && !terminalFail) return
                            var pt: AiPlanPt? = null
                            // fresh() uses its default age here and returns the fix just stored,
                            // unless debugFix is set.
                            if (ok) update(loc!!.latitude, loc.longitude).also { pt = fresh() }
                            else Log.w("galnevia", "单次定位失败 locType=${loc?.locType}")
                            runCatching {
                                val l = listener
                                // Cleanup runs before resuming, and any exception it throws is
                                // swallowed so the result is still delivered.
                                if (l != null) client.unRegisterLocationListener(l)   // 防重复回调
                                client.stop()
                            }
                            // Prevents resuming a continuation that the timeout has already
                            // cancelled.
                            if (cont.isActive) cont.resume(pt)
                        }
                    }
                    client.registerLocationListener(listener)
                    client.setLocOption(
                        LocationClientOption().apply {
                            // update stores these BD09 coordinates unchanged.
                            coorType = "bd09ll"
                            setOnceLocation(true)
                            setOpenGps(true)
                            setIsNeedAddress(false)    // 只要经纬度，不解析地址
                            setIgnoreKillProcess(true)
                        },
                    )
                    // 外层 [withTimeoutOrNull] 超时会取消 cont → 注销监听并停止定位。
                    cont.invokeOnCancellation {
                        // Does the same cleanup as the callback when the timeout or the caller
                        // cancels.
                        runCatching {
                            val l = listener
                            if (l != null) client.unRegisterLocationListener(l)
                            client.stop()
                        }
                    }
                    // Started last, once the listener, options and cancellation handler are all in
                    // place.
                    client.start()
                }
            }
        }
    }

    /** 视为定位成功的 locType。 */
    private val SUCCESS_TYPES = setOf(61, 65, 66, 160, 161)

    /** locType 是否「定位成功」且坐标非 0/0 占位、在合法范围内。 */
    internal fun usable(loc: BDLocation?): Boolean {
        if (loc == null) return false
        // Membership in SUCCESS_TYPES is the only locType test; any other value fails here and
        // counts as terminal below.
        if (loc.locType !in SUCCESS_TYPES) return false
        val la = loc.latitude; val lo = loc.longitude
        if (la.isInfinite() || la.isNaN() || lo.isInfinite() || lo.isNaN()) return false
        // Unlike update, one near-zero coordinate rejects the fix, as does latitude beyond ±90 or
        // longitude beyond ±180.
        if (abs(la) < 0.001 || abs(la) > 90.0) return false
        if (abs(lo) < 0.001 || abs(lo) > 180.0) return false
        return true
    }

    /** locType 不在成功集合内即视为终态失败。 */
    private fun terminal(loc: BDLocation?): Boolean {
        // A null location is not terminal, so it is ignored until another callback or the timeout.
        if (loc == null) return false
        return loc.locType !in SUCCESS_TYPES
    }
}
