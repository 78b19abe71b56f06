/*
 * The bottom lines of the rows chain from one origin: with origin 100dp, row 0 ends at 108, row 1
 * at 148 (108+28+12) and the scale bar at 150.
 */
package cn.galnevia.app.ui.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 首页底部行网格：从停靠块顶端起，依次排出公告条、行0、行1 与比例尺的底线。
 */
object HomeGrid {
    /** 行距下缘距起点的间距。 */
    val GAP0 = 8.dp
    /**
     * Only row1Bottom reads this and ROW_GAP.
     */
    val ROW0_H = 28.dp
    val ROW_GAP = 12.dp

    /** 比例尺底端相对行1 底线的抬升量。 */
    val SCALE_LIFT = 2.dp

    /** 停靠块侧边距。 */
    val SIDE = 14.dp

    val NOTICE_H = 15.dp
    /**
     * Example: dockTop 100dp with noticeH 15dp and the notice shown gives origin 119dp.
     */
    val NOTICE_GAP = 4.dp

    /** 公告条底线。[dockTop] 为停靠块顶端。 */
    fun noticeBottom(dockTop: Dp): Dp = dockTop + GAP0

    /** 行排布起点：显示公告条时让出公告条高度与间距。 */
    fun origin(dockTop: Dp, noticeH: Dp, showNotice: Boolean): Dp =
        if (showNotice) dockTop + noticeH + NOTICE_GAP else dockTop

    /** 行0 底。 */
    fun row0Bottom(origin: Dp): Dp = origin + GAP0

    /** 行1 底。 */
    fun row1Bottom(origin: Dp): Dp = row0Bottom(origin) + ROW0_H + ROW_GAP

    /** 比例尺底端锚点（行1 底 + 抬升量）。 */
    fun scaleBottom(origin: Dp): Dp = row1Bottom(origin) + SCALE_LIFT
}
