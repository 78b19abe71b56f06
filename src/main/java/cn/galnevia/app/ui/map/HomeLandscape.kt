/*
 * Holds the landscape geometry constants and derives three values from them: the map's left
 * padding, the horizontal zoom anchor and whether the logo moves beside the panel. logoBeside adds
 * a 4dp hysteresis once the logo is already beside, so it stays there until the scale top clears
 * the panel bottom plus 12dp.
 */
package cn.galnevia.app.ui.map

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * 首页横向布局的几何量，各处统一引用此处定义。
 */
object HomeLandscape {
    /** logo 下边距。 */
    const val LOGO_BOTTOM_DP = 14f

    /** logo 挤占判定的迟滞量。 */
    const val LOGO_HYSTERESIS = 4f

    /** 顶栏下缘到 logo 的间距。 */
    const val LOGO_UNDER_GAP = 8f

    /**
     * PANEL_START plus PANEL_W plus 14 gives LOGO_BESIDE_DP = 390. anchorXDp also uses their sum,
     * 376, as the panel edge.
     */
    val PANEL_W = 360.dp
    val PANEL_START = 16.dp
    val PANEL_TOP = 12.dp
    val SEARCH_H = 52.dp

    /** 专题面板与地图的间距。 */
    val PANEL_GAP = 8.dp

    /** 控件按钮右缘。 */
    val RIGHT_END = 16.dp

    /** 控件按钮下缘。 */
    val RIGHT_BOTTOM = 16.dp

    /** 控件按钮尺寸。 */
    val BTN = 56.dp

    /** 右侧按钮上下间距。 */
    val BTN_GAP = 10.dp

    /** 地图左 padding 与 logo 左缘统一口径：对齐顶栏卡片左缘。 */
    val LOGO_LEFT_DP: Float = PANEL_START.value

    /** 搜索侧栏宽。 */
    val SIDE_PANEL_W = 420.dp

    /** 并排时的 logo 左缘：面板右缘再留 14dp。 */
    val LOGO_BESIDE_DP: Float = LOGO_LEFT_DP + PANEL_W.value + 14f

    /** 顶栏叠层对齐。 */
    val PANEL_ALIGN: Alignment = Alignment.TopStart

    /** 控件按钮对齐。 */
    val BTN_ALIGN: Alignment = Alignment.BottomEnd

    /** 地图左 padding（logo 左缘）：搜索侧栏打开时让出侧栏，并排时让出面板。 */
    fun mapLeftDp(searchOpen: Boolean, besidePanel: Boolean = false): Float {
        // An open search takes precedence over besidePanel and yields 420+14 = 434.
        if (searchOpen) return SIDE_PANEL_W.value + 14f
        if (besidePanel) return LOGO_BESIDE_DP
        return LOGO_LEFT_DP
    }

    /** 缩放锚点的水平位置：取面板区与按钮列之间剩余区域的中点。 */
    fun anchorXDp(viewWidthDp: Float, searchOpen: Boolean, controlsOnStart: Boolean): Float {
        // Example: a width of 1000 with search closed gives panelEdge 376 and buttonsEdge 72.
        val panelEdge = if (searchOpen) SIDE_PANEL_W.value else PANEL_START.value + PANEL_W.value
        val buttonsEdge = RIGHT_END.value + BTN.value
        // With buttons on the end, (376 + 928) / 2 = 652.
        if (!controlsOnStart) return (panelEdge + (viewWidthDp - buttonsEdge)) / 2f
        // This mirrors the layout when the controls sit on the start side: (72 + 624) / 2 = 348.
        return (buttonsEdge + (viewWidthDp - panelEdge)) / 2f
    }

    /** logo 是否需要移到面板旁：面板下缘加间距（已并排时再加迟滞量）越过比例尺顶端。 */
    fun logoBeside(panelBottomDp: Float, scaleTopDp: Float, besideNow: Boolean): Boolean =
        panelBottomDp + LOGO_UNDER_GAP + (if (besideNow) LOGO_HYSTERESIS else 0f) > scaleTopDp
}
