package cn.galnevia.app.navi

/**
 * 补给胶囊与队友针的遮挡判定(纯函数,屏幕像素坐标)。
 * 队友针压到胶囊时胶囊变淡、不吃点按,针让开后恢复。
 */
object CapsuleTeamPinGuard {

    /** 屏幕上的一个矩形框。 */
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        /** 有面积的框才算数。 */
        val valid: Boolean get() = right > left && bottom > top

        fun overlaps(o: Box): Boolean = left < o.right && o.left < right && top < o.bottom && o.top < bottom
    }

    /** 胶囊的状态:[dimmed] = 变淡。 */
    enum class State(val dimmed: Boolean) { CLEAR(false), COVERED(true) }

    /**
     * 针的点击框:针图 [w]×[h] 像素,锚点在水平正中、纵向 [anchorY](自顶算的比例)处,
     * 锚点落在屏幕 ([x], [y])。
     */
    fun pinBox(x: Int, y: Int, w: Int, h: Int, anchorY: Float): Box {
        val left = x - w / 2f
        val top = y - h * anchorY
        return Box(left, top, left + w, top + h)
    }

    /** 下一状态:胶囊在且有任一针框压到它 → 变淡,否则恢复。 */
    fun next(state: State, pill: Box?, pins: List<Box>): State =
        if (pill != null && pill.valid && pins.any { it.valid && it.overlaps(pill) }) State.COVERED else State.CLEAR
}
