/*
 * Holds a tip bubble's caret geometry as Compose state, so readers recompose whenever it changes.
 */
package cn.galnevia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 尖角几何：[x] 为尖角横坐标，[below] 表示泡泡位于按钮下方。 */
private class TipCaret {
    /**
     * NaN until a position is assigned.
     */
    var x by mutableFloatStateOf(Float.NaN)
    var below by mutableStateOf(false)
}
