/*
 * Locates the device once per cooldown window, keeping the last coordinate and a resolved city
 * name in volatile fields that other code reads. prime checks the cooldown and takes the priming
 * flag. It then asks LastFix for a fix and looks up the city through PlaceCache only inside
 * ChinaBBox. Finally it records the outcome, permission and timestamp that set the next call's
 * cooldown.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.os.SystemClock
import android.util.Log
import cn.galnevia.app.data.ChinaBBox
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.PlaceCache
import com.baidu.mapapi.model.LatLng
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 搜点上下文：定位一次，记下当前坐标并解析当前城市。
 */
object SearchLocationContext {
    const val FALLBACK_CITY = "北京市"
    @Volatile var cityName: String? = null
        private set
    @Volatile var coordinate: LatLng? = null
        private set

    // 两层冷却：成功 10 分钟；未授权/失败 60 秒
    private const val MAX_AGE_MS = 600_000L
    private const val RETRY_AGE_MS = 60_000L
    @Volatile private var stampMs: Long = 0
    @Volatile private var lastOk: Boolean = false
    @Volatile private var permAtStamp: Boolean = false
    private val priming = AtomicBoolean(false)

    suspend fun prime(context: Context) {
        val hasPerm = hasLocationPermission(context)
        // 成功/失败走不同冷却；上次失败后权限刚被授予则立即重定位
        if ((lastOk || !hasPerm || permAtStamp)) {
            if (stampMs != 0L && SystemClock.elapsedRealtime() - stampMs <
                (if (lastOk) MAX_AGE_MS else RETRY_AGE_MS)) return
        }
        // A concurrent call returns at once instead of waiting for the one already running.
        if (!priming.compareAndSet(false, true)) return
        try {
            val fix = LastFix.locateOnce(context)
            var ok = false
            if (fix != null) {
                coordinate = LatLng(fix.lat, fix.lon)
                // 不在中国范围内不做逆地理解析
                val place = if (ChinaBBox.contains(fix.lat, fix.lon)) {
                    PlaceCache.shared.city(fix.lat, fix.lon)
                } else null
                // The city is used first, and a blank city falls back to the province.
                val found = listOf(place?.city ?: "", place?.province ?: "").firstOrNull { it.isNotBlank() }
                if (!found.isNullOrBlank()) {
                    cityName = found
                    ok = true
                }
            }
            lastOk = ok
            permAtStamp = hasPerm
            stampMs = SystemClock.elapsedRealtime()
            Log.i("galnevia", "搜点上下文: city=${if (cityName != null) "有" else "-"}" +
                "(这次${if (ok) "取到" else "没取到"},冷却 ${(if (ok) MAX_AGE_MS else RETRY_AGE_MS) / 1000}s)")
        } finally {
            priming.set(false)
        }
    }
}
