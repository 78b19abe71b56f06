package cn.galnevia.app.data

import java.util.ArrayList

/**
 * 气压海拔绝对校正: `fused = baro + offset`. offset 的初值取锚窗内 (GPS - 气压) 差的中位数,
 * 锚窗过后用新的 GPS 点以 [DRIFT_GAIN] 慢速牵引 offset, 既保留气压的相对精度, 又拿到 GPS 的绝对量程.
 */
class BaroFusion {

    companion object {
        /** 锚窗长度 (s): 窗内攒 (GPS - 气压) 差取中位数. */
        const val ANCHOR_WINDOW_S = 60.0
        /** offset 校正增益: 锚窗后每个有效 GPS 点拿 (GPS-baro) 慢速牵引 offset, 漂移吸收不跳变. */
        const val DRIFT_GAIN = 0.01

        /** 中位数, 偶数个时取两中间值均值; 列表不能为空. */
        fun median(v: List<Double>): Double {
            val s = v.sorted()
            val n = s.size
            // [3,1,2] gives 2 and [4,1,3,2] gives (2+3)/2 = 2.5. An empty list throws.
            return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
        }
    }

    /** 当前估计偏移 (m): GPS 海拔 ≈ baro + offset; null = 校正未生效. */
    var offset: Double? = null
        private set

    /** 锚窗起点时间戳 (s), 首个有效 GPS 点时记下. */
    private var anchorStartS: Double? = null
    /** 锚窗已结束, 之后转入慢速跟踪. */
    private var locked = false
    private val diffs = ArrayList<Double>()

    /**
     * 校正当前气压海拔. 锚窗内 ([anchorStartS] 起 [ANCHOR_WINDOW_S] 内) 每个有效 GPS 点的差累入并取中位数;
     * 锚窗过后锁定, 每个有效 GPS 点慢速牵引 offset.
     *
     * @param baro 气压海拔原始值 (m).
     * @param gps GPS 海拔 (m), 非有限值时不更新 offset.
     * @param tS 喂入时刻 (s).
     * @return 校正后海拔; baro 非有限值或还没有 offset 时返 [Double.NaN].
     */
    fun fuse(baro: Double, gps: Double, tS: Double): Double {
        if (!baro.isFinite()) return Double.NaN
        if (gps.isFinite()) {
            val diff = gps - baro
            // The window starts at the first finite GPS sample, not at the first barometer sample.
            if (!locked && anchorStartS == null) anchorStartS = tS
            val start = anchorStartS
            // The bound is inclusive, so a sample at exactly 60 s still goes into the median.
            if (!locked && start != null && tS - start <= ANCHOR_WINDOW_S) {
                diffs.add(diff)
                offset = median(diffs)
            } else {
                if (!locked) {
                    locked = true
                    // The first sample past the window locks the offset, and diffs is freed
                    // because the median is never recomputed.
                    diffs.clear()
                }
                // With offset 10 and diff 20, the new offset is 10 + 10 × 0.01 = 10.1.
                offset?.let { offset = it + (diff - it) * DRIFT_GAIN }
            }
        }
        // Stays NaN until the first finite GPS sample sets the offset.
        return offset?.let { baro + it } ?: Double.NaN
    }
}
