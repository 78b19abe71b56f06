/*
 * Immutable record of one location reading for the start point, built from a BDLocation by of.
 * isFresh decides whether StartFixResolver accepts a frame, and live marks accepted frames that
 * are current. shouldPublish is the rule the resolver applies to every fresh frame after the first
 * in a round.
 */
package cn.galnevia.app.ui.map

import android.os.SystemClock
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.PlaceFormatter
import cn.galnevia.app.ui.map.MapPickResolver.Companion.metersBetween
import com.baidu.location.BDLocation

/**
 * 出发点定位的一次样本：坐标、精度、定位类型与时间，不持有 SDK 对象。
 */
data class StartFixSample(
    val lat: Double,
    val lon: Double,
    val radiusM: Double?,
    val locType: Int,
    /** 样本时间（默认取 [SystemClock.elapsedRealtime]）。 */
    val atMs: Long,
    /** 沿用的旧样本已超过 5 秒时为 true；此时不算 [live]。 */
    val preRound: Boolean = false,
) {
    /** 定位类型属于新鲜类型，或为种子。 */
    val isFresh: Boolean
        get() = FRESH_TYPES.contains(locType) || locType == SEED_TYPE

    /** 非 preRound 且定位类型属于 live 类型。 */
    val live: Boolean
        get() = !preRound && LIVE_TYPES.contains(locType)

    /** 作为路线起点。 */
    fun asOrigin(): AiPlanPt = AiPlanPt(lat, lon, "\u6211\u7684\u4f4d\u7f6e")

    companion object {
        /** 种子样本的 [locType]。 */
        const val SEED_TYPE = -1

        // Type 66 counts as fresh but not live, so such a frame is accepted and published with
        // live false.
        private val FRESH_TYPES = setOf(61, 161, 160, 66)

        private val LIVE_TYPES = setOf(61, 161, 160)

        fun of(loc: BDLocation, atMs: Long = SystemClock.elapsedRealtime()): StartFixSample =
            StartFixSample(loc.latitude, loc.longitude, loc.radius.toDouble(), loc.locType, atMs)

        /** 无旧结果、移动 ≥10 米、精度档变化或 live 变化时发布。 */
        fun shouldPublish(f: StartFixSample, old: StartFixSample?): Boolean {
            if (old == null) return true
            // A move of 12 m publishes. A move of 5 m with the same radius band and the same live
            // flag does not.
            if (metersBetween(old.lat, old.lon, f.lat, f.lon) >= 10.0) return true
            if (PlaceFormatter.band(old.radiusM) != PlaceFormatter.band(f.radiusM)) return true
            return old.live != f.live
        }
    }
}
