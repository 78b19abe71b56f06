package cn.galnevia.app.ui.map

/**
 * 起步定位状态机常量。
 */
internal object StartFixConst {
    /** 起步定位点的新鲜度上限。 */
    const val FRESH_MS: Long = 120_000L

    /** 卡死判定窗口：定位点 10s 没有更新视为 dead stream。 */
    const val STALL_MS: Long = 10_000L

    /** publish 节流：位移达到 10m 才发。 */
    const val PUBLISH_MOVE_M: Double = 10.0

    /** publish 心跳期之后仍留的宽限时间。 */
    const val LIVE_SLACK_MS: Long = 5_000L
}
