package cn.galnevia.app.ui.rally

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 纯 Kotlin：部门栏尺寸几何——高度自适应 + 最多 MAX_COLS 列 + 位置分配委托通用 TeamBarLayout。 */
object TeamColumnLayout {

    const val WIDTH_DP = 52f
    const val LEFT_DP = 10f
    const val TOP_FRACTION = 0.30f
    const val MIN_HEIGHT_DP = 200f
    const val MAX_HEIGHT_DP = 360f
    const val ABOVE_OVERVIEW_DP = 16f            // 必须在「总览」上方
    const val TRACK_INSET_DP = 35f               // track 上下两端各内缩此值
    const val PILL_DROP_DP = 20f                 // 胶囊相对框顶下移量
    const val PILL_GAP_BELOW_LANE_DP = 6f        // 胶囊距 lane 底 ≥ 此值（见 pillTopDp）
    const val LAND_LEFT_GAP_DP = 10f             // Land：左顶面板右缘↔部门栏的 gap
    const val LAND_TOP_GAP_DP = 16f              // Land：部门栏距「顶部状态栏」此距离
    const val LAND_FALLBACK_PANEL_RIGHT_DP = 390f // 顶面板右缘未知时的后备
    const val LAND_OVERVIEW_SLACK_DP = 24f       // overviewLeft 须≈左顶面板右缘（容差）
    const val MAX_COLS = 2

    data class Frame(val topDp: Float, val heightDp: Float) {
        val bottomDp: Float get() = topDp + heightDp
    }

    /** 单列 Y 框；overviewTopDp=null=总览不在场（改用 屏高−fallbackBottomDp）。下沿在总览之上 16，高度夹在 200..360；
     *  不足 200 时上移顶缘（不低于 0）。topDp 缺省 = 0.30×屏高。 */
    fun frame(
        screenHeightDp: Float,
        overviewTopDp: Float?,
        fallbackBottomDp: Float = 150f,
        topDp: Float = TOP_FRACTION * screenHeightDp,
    ): Frame {
        // With no overview on an 800-dp screen and the default fallback, limit = 800 − 150 − 16 =
        // 634.
        val limit = (overviewTopDp ?: (screenHeightDp - fallbackBottomDp)) - ABOVE_OVERVIEW_DP
        val h = limit - topDp
        // With default top 240, h = 394, capped to 360. On a 500-dp screen, limit = 334 and h =
        // 184, so the frame becomes top 134, height 200. If limit < 200 the top stays at 0 and the
        // bottom passes limit.
        return if (h >= MIN_HEIGHT_DP) Frame(topDp, min(h, MAX_HEIGHT_DP))
            else Frame(max(limit - MIN_HEIGHT_DP, 0f), MIN_HEIGHT_DP)
    }

    /** Land：部门栏左缘 = 左顶面板右缘 + LAND_LEFT_GAP_DP（右缘未知时用 LAND_FALLBACK_PANEL_RIGHT_DP） */
    fun landLeftDp(leftPanelRightDp: Float?): Float =
        (leftPanelRightDp ?: LAND_FALLBACK_PANEL_RIGHT_DP) + LAND_LEFT_GAP_DP

    /** Land Y 框：上沿距「顶部状态栏」LAND_TOP_GAP_DP，其余同 frame()。 */
    fun landFrame(screenHeightDp: Float, statusBarBottomDp: Float, overviewTopDp: Float?): Frame =
        frame(screenHeightDp, overviewTopDp, topDp = statusBarBottomDp + LAND_TOP_GAP_DP)

    /** Land：overview 位置是否可信 = 顶缘低于屏高 40%（在总览那一排）且 左缘 ≈ 左顶面板右缘（±LAND_OVERVIEW_SLACK_DP）。 */
    fun trustLandOverview(leftDp: Float, topDp: Float,
                          screenHeightDp: Float, leftPanelRightDp: Float?): Boolean {
        val topIsOverviewRow = topDp > screenHeightDp * 0.4f
        // An unknown panel edge is compared against the same fallback that landLeftDp uses.
        val rightIsLeftPanel = abs(leftDp - (leftPanelRightDp ?: LAND_FALLBACK_PANEL_RIGHT_DP)) <=
            LAND_OVERVIEW_SLACK_DP
        return topIsOverviewRow && rightIsLeftPanel
    }

    /** 胶囊顶缘（dp）：框顶下移 PILL_DROP_DP；若 lane 底 + PILL_GAP_BELOW_LANE_DP 更低则取后者，免得压住 lane。 */
    fun pillTopDp(frameTopDp: Float, laneBottomDp: Float?): Float {
        val standard = frameTopDp + PILL_DROP_DP
        if (laneBottomDp == null) return standard
        // A larger dp is lower on screen, so this keeps whichever top sits further down.
        return if (laneBottomDp + PILL_GAP_BELOW_LANE_DP > standard) laneBottomDp + PILL_GAP_BELOW_LANE_DP
            else standard
    }

    /** track 长 = 高 − 上下各 TRACK_INSET_DP，至少 40。 */
    fun trackLenDp(heightDp: Float): Float = max(heightDp - 2 * TRACK_INSET_DP, 40f)

    /** ratio 1 → track 顶，0 → 底，结果夹在 track 内。 */
    fun yDp(ratio: Double, trackLenDp: Float): Float {
        // Ratios outside 0..1 are clamped to the track ends. For example, ratio 0.25 on a 290-dp
        // track gives y 217.5.
        val y = ((1.0 - ratio).toFloat()) * trackLenDp
        return y.coerceIn(0f, trackLenDp)
    }

    /** 钉尺寸委托 TeamBarLayout。 */
    fun pinSizeDp(isMe: Boolean): Float = TeamBarLayout.pinWidthDp(isMe)

    /** pins → Item（y 按 ratio 映射、尺寸按 isMe），交 TeamBarLayout 叠放，最多 MAX_COLS 列。 */
    fun stack(pins: List<TeamBarPin>, trackLenDp: Float): TeamBarLayout.Result =
        TeamBarLayout.stack(
            pins.map {
                TeamBarLayout.Item(it.info.userId, yDp(it.ratio, trackLenDp), pinSizeDp(it.info.isMe), it.priority)
            },
            maxRows = MAX_COLS,
        )
}
