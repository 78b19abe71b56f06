package cn.galnevia.app.ui.tracks

import kotlin.math.cos

/**
 * 最高时速标签的摆放:先试偏好一侧再试另一侧,间距从 [BASE_GAP_DP] 起每次加 1dp,
 * 直到标签避开所有 pin;到 [MAX_GAP_DP] 仍避不开就按偏好侧、基础间距放。纯函数。
 */
object MaxSpeedLabelLayout {
    /** 标签离圆点边的起始间距(dp)。 */
    const val BASE_GAP_DP = 4f

    /** 标签与 pin 圆之间的附加边距(dp)。 */
    const val MARGIN_DP = 3f
    private const val MAX_GAP_DP = 40f
    private const val M_PER_DEG = 111194.92664455873 // 每度纬线的米数

    class Placement(val labelOnLeft: Boolean, val gapDp: Float)

    /**
     * @param preferLeft 偏好标签放圆点左边
     * @param pinsDp pin 们相对圆点的 dp 坐标(x 正右负左,y 正下,0 = 圆点)
     * @param pinRadiusDp pin 圆半径(dp)
     */
    fun place(
        preferLeft: Boolean,
        labelWDp: Float,
        labelHDp: Float,
        dotDp: Float,
        pinsDp: List<Pair<Float, Float>>,
        pinRadiusDp: Float,
    ): Placement {
        var gap = BASE_GAP_DP
        while (gap <= MAX_GAP_DP) {
            // Both sides are tried at each gap, so the other side at a small gap beats the
            // preferred side at a larger one.
            for (leftSide in booleanArrayOf(preferLeft, !preferLeft)) {
                val near = dotDp / 2f + gap
                // Example: dot 10, gap 4 puts a right-side label from x=9 to 9+labelWDp.
                val x0 = if (leftSide) -(near + labelWDp) else near
                val x1 = x0 + labelWDp
                if (pinsDp.none { (px, py) -> hits(x0, x1, labelHDp / 2f, px, py, pinRadiusDp + MARGIN_DP) }) {
                    return Placement(leftSide, gap)
                }
            }
            gap += 1f
        }
        return Placement(preferLeft, BASE_GAP_DP) // 都避不开:偏好侧、基础间距
    }

    internal fun hits(x0: Float, x1: Float, halfH: Float, px: Float, py: Float, r: Float): Boolean {
        val cx = px.coerceIn(x0, x1)  // 矩形上离 pin 最近的点
        val cy = py.coerceIn(-halfH, halfH)
        val dx = px - cx; val dy = py - cy
        // A strict < means a pin just touching the label counts as clear.
        return dx * dx + dy * dy < r * r
    }

    /** pin 相对 ([lat],[lon]) 的 (dx,dy) dp,dx 正右 dy 正下;mpd=米/dp。 */
    fun offsetDp(lat: Double, lon: Double, pinLat: Double, pinLon: Double, mpd: Double): Pair<Float, Float> {
        // Floor avoids dividing by zero.
        val md = mpd.coerceAtLeast(1e-6)
        val dx = (pinLon - lon) * M_PER_DEG * cos(Math.toRadians(lat)) / md
        // Negated because north is up on screen, while dy grows downward.
        val dy = -(pinLat - lat) * M_PER_DEG / md
        return dx.toFloat() to dy.toFloat()
    }
}
