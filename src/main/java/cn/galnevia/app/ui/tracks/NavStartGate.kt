package cn.galnevia.app.ui.tracks

/**
 * 路书启动门：[tryBegin] 仅在未启动时返回 true，重复调用一律 false，直到 [end] 释放。
 */
class NavStartGate {
    private var open: Boolean = false

    /** 占位并返回是否为首次启动；已启则 false。 */
    fun tryBegin(): Boolean {
        // While held, every call returns false and leaves the gate held until end().
        if (open) return false
        open = true
        return true
    }

    /** 释放，允许下一轮启动。 */
    fun end() { open = false }

    val begun: Boolean get() = open
}
