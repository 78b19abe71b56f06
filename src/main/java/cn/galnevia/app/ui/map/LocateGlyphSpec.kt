package cn.galnevia.app.ui.map

import androidx.compose.ui.unit.dp

/**
 * 定位钮 glyph 几何(24dp viewBox 坐标系)。
 * 扇 apex 位于 (12,17)。
 */
object LocateGlyphSpec {
    /**
     * The radii and stroke widths below are in units of the 24-unit viewBox, not dp.
     */
    val BOX = 24.dp                   // glyph 占位区域
    const val RING_R = 8f             // 外环半径
    const val RING_STROKE = 1.75f
    const val IDLE_DOT_R = 2.4f       // 空闲态圆点半径
    const val FOLLOW_DOT_R = 3.0f     // 跟随态圆点半径
    const val FOLLOW_HALO = 1.0f

    // 朝向扇
    const val FAN_R = 13f
    const val FAN_HALF_DEG = 34f      // 半开角(全角 68°)
    // 扇形透明度:apex / mid / 远端
    const val FAN_ALPHA_APEX = 0.95f
    /**
     * Alpha falls steadily from the apex to the far edge.
     */
    const val FAN_ALPHA_MID = 0.75f
    const val FAN_ALPHA_TOP = 0.35f
}
