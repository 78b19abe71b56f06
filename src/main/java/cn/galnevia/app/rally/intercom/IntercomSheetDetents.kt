package cn.galnevia.app.rally.intercom

/** 对讲面板高度档位的判定,写成可测的纯函数。 */
object IntercomSheetDetents {

    /**
     * **短窗**判据:窗口高度(dp)不超过此值即视为短窗。
     */
    const val SHORT_WINDOW_DP = 667

    /**
     * 大字体或短窗时,面板只用全高。
     */
    fun fullHeightOnly(
        largeFont: Boolean,
        shortWindow: Boolean,
    ): Boolean = largeFont || shortWindow

    /** 窗口高度(dp)是否算短窗。 */
    fun isShort(windowHeightDp: Int): Boolean = windowHeightDp <= SHORT_WINDOW_DP
}
