/*
 * Holds two measured text layouts, a value and a unit, with a draw offset for each, all in Compose
 * snapshot state, so code that reads them recomposes or redraws when any of them is reassigned.
 */
package cn.galnevia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

/**
 * 数值 / 单位两段文本的测量结果及其绘制位置,均以 State 持有。
 */
internal class ValueUnitHolder {
    /**
     * Both layouts stay null until a measurement is assigned, and both offsets start at
     * Offset.Zero.
     */
    var value: TextLayoutResult? by mutableStateOf(null)
    var unit: TextLayoutResult? by mutableStateOf(null)

    // 数值 / 单位各自的绘制位置
    var valueAt: Offset by mutableStateOf(Offset.Zero)
    var unitAt: Offset by mutableStateOf(Offset.Zero)
}
