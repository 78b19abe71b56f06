package cn.galnevia.app.ui.navi

/** 传奇段举牌的布局规格. */
object RelayBannerSpec {
    const val MAX_WIDTH_DP = 340   // 与胶囊簇同列收拢
    const val SIDE_INSET_DP = 72   // 两侧至少让出 72dp
    const val CENTER_FRACTION = 0.6f  // 竖屏举牌中心=高度 60%
    // 横屏落位
    const val LAND_TOP_DP = 12
    const val LAND_BAND_PAD_DP = 24
    const val LAND_OBSTACLE_GAP_DP = 8
    /**
     * This matches the end card's 200dp width floor. These values are separate literals, so
     * changing RallyCapsuleSpec does not update them.
     */
    const val LAND_MIN_WIDTH_DP = 200
    const val LAND_FALLBACK_LEFT_DP = 390    // 横屏左侧回落值
    const val LAND_FALLBACK_RIGHT_DP = 67    // 横屏右侧回落值
    const val DWELL_MS = 5500L     // 举牌停留 5.5 秒
}
