/*
 * Holds panel flags as Compose state so that readers recompose, and clear resets all of them.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 面板保留的状态:编辑填充、浏览、聚焦,以及是否已自动聚焦过 */
class PanelKeep {
    var editingFilled by mutableStateOf(false)

    var browsing by mutableStateOf(false)

    var focused by mutableStateOf(false)

    /** 是否已做过自动聚焦 */
    var autoFocusDone = false

    /**
     * autoFocusDone is a plain field, so resetting it triggers no recomposition.
     */
    fun clear() {
        editingFilled = false
        browsing = false
        focused = false
        autoFocusDone = false
    }
}
