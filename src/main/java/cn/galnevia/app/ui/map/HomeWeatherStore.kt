/*
 * Keeps process-wide weather cache fields in one singleton, shared by every caller while the
 * process lives.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.WeatherNow

/**
 * 首页推荐路线气温：进程级缓存。
 */
internal object HomeWeatherStore {
    /**
     * Only this field is snapshot state. Writing it recomposes readers; the plain fields below do
     * not.
     */
    var now: WeatherNow? by mutableStateOf(null)
    var shownLat = 0.0; var shownLon = 0.0; var shownAtMs = 0L
    var okLat = 0.0; var okLon = 0.0; var okAtMs: Long? = null
    var failedAtMs: Long? = null
    var inFlight = false
}
