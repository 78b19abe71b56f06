package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first

/** 等地图尺寸换新：与 before 相同或 w/h<=0 时继续等待，返回第一个新的有效尺寸 */
internal suspend fun awaitResize(mapSize: MutableState<IntSize>, before: IntSize): IntSize =
    snapshotFlow { mapSize.value }
        .first { it != before && it.width > 0 && it.height > 0 }
