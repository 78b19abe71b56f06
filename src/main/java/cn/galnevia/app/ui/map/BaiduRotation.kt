/*
 * Maps any bearing to the map's rotation angle; for example 350 becomes -10 and -540 becomes 180.
 */
package cn.galnevia.app.ui.map

/** 把航向换算到 (-180,180] 后乘这个符号，得到百度底图的旋转角。 */
internal object BaiduRotation {
    const val SIGN = 1f

    fun rotateFor(bearingDeg: Float): Float {
        val a = bearingDeg % 360f
        val wrapped = when {
            a > 180f -> a - 360f
            a <= -180f -> a + 360f
            else -> a
        }
        return SIGN * wrapped
    }
}
