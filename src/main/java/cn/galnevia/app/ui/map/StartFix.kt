/*
 * Start-up location helpers that check permission and the system location switch, and build a seed
 * sample from LastFix.
 */
package cn.galnevia.app.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import cn.galnevia.app.data.LastFix

/** 是否已授予精确定位权限。 */
internal fun hasFineLocation(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** 系统定位开关；取不到 LocationManager 或读取出错时按开启处理。 */
internal fun isLocationServiceOn(ctx: Context): Boolean = try {
    (ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
        ?.let { LocationManagerCompat.isLocationEnabled(it) }
        ?: true
} catch (_: Throwable) {
    // A read failure is reported as enabled, not as location off.
    true
}

/**
 * 用 LastFix 最近一次新鲜定位作起步种子；仅当它比最后一帧流数据更新时才用。
 */
internal fun lastFixSeed(lastStreamFrameAtMs: Long): StartFixSample? {
    // Equal timestamps also reject the seed, so only a strictly newer fix replaces stream data.
    if (LastFix.updatedAtMs <= lastStreamFrameAtMs) return null
    // Fixes older than FRESH_MS (120 s) give no seed.
    val pt = LastFix.fresh(StartFixConst.FRESH_MS) ?: return null
    // 种子点没有精度信息
    return StartFixSample(
        lat = pt.lat, lon = pt.lon,
        radiusM = null,
        locType = StartFixSample.SEED_TYPE,   // seed 没记源
        atMs = LastFix.updatedAtMs,
    )
}
