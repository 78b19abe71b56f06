package cn.galnevia.app.navi

/**
 * 删除点击去重:click 处理过一个点后,windowMs 内 covers 为 true。
 */
class RiderDeleteClicks(private val windowMs: Long = WINDOW_MS) {

    /**
     * null until a point is handled, so covers stays false until then.
     */
    private var handledAtMs: Long? = null

    /** 有点被处理时记下时刻并原样返回;pt 为 null 时不开窗 */
    fun click(pt: RelayPt?, nowMs: Long): RelayPt? {
        if (pt != null) handledAtMs = nowMs
        return pt
    }

    /** 是否仍在上次处理后的窗口内 */
    fun covers(nowMs: Long): Boolean = handledAtMs.let { it != null && nowMs - it < windowMs }

    companion object { const val WINDOW_MS = 30_000L }
}
