package cn.galnevia.app.ui.navi

import cn.galnevia.app.navi.SupplyCapsule

/**
 * 补给面板的三种态。纯数据，不绑 Token、不绑 View。
 */
sealed interface SupplyPanelStage {
    /** 默认：补给行列表。 */
    data object Rows : SupplyPanelStage

    /** 对某一行的确认态。 */
    data class Confirm(val row: SupplyCapsule.Row) : SupplyPanelStage

    /** 兜底文字。 */
    data class Message(val text: String) : SupplyPanelStage
}
