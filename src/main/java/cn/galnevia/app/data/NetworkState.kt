/*
 * Keeps Compose-observable flags for whether the device's default network has an internet channel
 * and whether that network is validated, fed by a ConnectivityManager default-network callback.
 * init must run first. Until it does, the flags keep their optimistic true values and the live
 * queries return true. Every callback funnels into apply. apply compares the old and new flags,
 * counts each false-to-true change as a recovery and stamps its time. On a recovery it retries the
 * map SDK permission check when the last result was not success, and notifies DiagUploader.
 */
package cn.galnevia.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.diag.DiagUploader
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapsdkplatform.comapi.util.PermissionCheck

/**
 * 网络状态中心 —— 断网提示 + 网络恢复后的续作触发。
 *
 *  - [connected]=系统报「有通道」(有 INTERNET 能力)
 *  - [online]=系统报「有可用网络」(INTERNET + VALIDATED)
 *  - [recoveries]=每次「断网→连上」自增一次
 *  - [restoredAt]=上一次恢复时的 [SystemClock.elapsedRealtime]
 *
 * 底层就是 ConnectivityManager 的默认网络回调。
 */
object NetworkState {
    /** 系统是否报「有可用网络」(INTERNET 且 VALIDATED)。 */
    var online by mutableStateOf(true)
        private set

    /** 系统是否报「有数据通道」(有 INTERNET 能力即算,不要求 VALIDATED)。 */
    var connected by mutableStateOf(true)
        private set

    /** 恢复计数:每次「断网→连上」+1。 */
    var recoveries by mutableIntStateOf(0)
        private set

    /** 上一次恢复时的 [SystemClock.elapsedRealtime](未恢复过=0)。 */
    @Volatile
    var restoredAt: Long = 0L
        private set

    const val OFFLINE_TEXT = "没有网络连接。搜索和算路需要联网。"
    const val BANNER_TEXT = "当前无网络 · 搜索和算路需要联网"

    /**
     * This is set before the service lookup, so init never tries again, even when the lookup fails
     * and cm stays null.
     */
    private var started = false
    private var cm: ConnectivityManager? = null
    /**
     * The callback is registered with this handler, so apply and every Compose state write run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * 幂等初始化:只在首次调用时读初值并注册默认网络回调。
     * 初读失败保持「有网」初值,由回调随后纠正。
     */
    fun init(ctx: Context) {
        if (started) return
        started = true
        val m = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        cm = m
        runCatching {
            // With no active network, caps is null and both flags become false.
            val caps = m.activeNetwork?.let { m.getNetworkCapabilities(it) }
            online = validated(caps)
            connected = hasInternet(caps)
        }.onFailure { Log.w("WTNet", "初始网络状态读取失败(保持乐观初值): ${it.message}") }
        runCatching {
            m.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // A network with INTERNET but without VALIDATED gives online=false and
                    // connected=true.
                    apply(validated(caps), hasInternet(caps))
                }

                override fun onLost(network: Network) = apply(false, false)

                override fun onUnavailable() = apply(false, false)
            }, main)
        }.onFailure { Log.w("WTNet", "注册网络回调失败: ${it.message}") }
    }

    /** 即时查询当前是否有可用网络(未初始化或查询失败时按有网处理)。 */
    fun onlineNow(): Boolean {
        // This reads the system directly and does not update online or the recovery counters.
        val m = cm ?: return true
        return runCatching {
            validated(m.activeNetwork?.let { m.getNetworkCapabilities(it) })
        }.getOrDefault(true)
    }

    /** 即时查询当前是否有数据通道(不要求 VALIDATED;未初始化或查询失败时按有网处理)。 */
    fun hasAnyNetwork(): Boolean {
        val m = cm ?: return true
        return runCatching {
            hasInternet(m.activeNetwork?.let { m.getNetworkCapabilities(it) })
        }.getOrDefault(true)
    }

    /** caps 为空或没有 INTERNET 能力 = 没有通道。 */
    private fun hasInternet(caps: NetworkCapabilities?): Boolean =
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** INTERNET 且 VALIDATED = 外网可达。 */
    private fun validated(caps: NetworkCapabilities?): Boolean =
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /**
     * Example: from online=false, connected=true to true, true, online flips, so recoveries goes
     * up by one. From true, true to false, true nothing is logged. The disconnect line appears
     * only when both were true before and both are false after.
     */
    private fun apply(nowOnline: Boolean, nowConnected: Boolean) {
        val wasOnline = online
        val wasConnected = connected
        online = nowOnline
        connected = nowConnected
        val wasBoth = wasOnline && wasConnected
        val anyNow = nowOnline || nowConnected
        // 任一状态由假变真即算一次恢复
        if ((!wasOnline && nowOnline) || (!wasConnected && nowConnected)) {
            recoveries++
            restoredAt = SystemClock.elapsedRealtime()
            Log.i("WTNet", "网络恢复(第 $recoveries 次)")
            // 地图 SDK 已初始化且上次鉴权未成功时,恢复后主动重试鉴权
            runCatching {
                if (SDKInitializer.isInitialized()) {
                    val prev = PermissionCheck.getPermissionResult()
                    // The check is retried only after a recovery, so an ongoing failure is not
                    // retried on every capability change.
                    if (prev != 0) { // 0=已成功鉴权,无需重试
                        val now = PermissionCheck.permissionCheck()
                        Log.i("WTNet", "网络恢复:地图鉴权上次=$prev,已重试(返回 $now)")
                    }
                }
            }.onFailure { Log.w("WTNet", "地图鉴权重试失败: ${it.message}") }
            // 通知诊断上传网络已恢复
            DiagUploader.onNetworkRestored()
        } else if (wasBoth && !anyNow) {
            Log.i("WTNet", "网络断开")
        }
    }
}
