package cn.galnevia.app.navi

/**
 * 骑手插的途经点。passed = 是否已经过,inSdk = 是否在导航 SDK 的途经点中。
 */
data class RiderVia(
    val lat: Double,
    val lon: Double,
    val name: String,
    val passed: Boolean = false,
    val inSdk: Boolean = true
)
