/*
 * Builds the card's option switches: an elevation switch only when the card data has elevation,
 * then a speed switch with a note under it. The body reads and writes MutableState. ToggleRows
 * wraps each plain Boolean and its callback with relay, so both calling styles share one body.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.SwitchGroupDivider
import cn.galnevia.app.ui.common.SwitchRowLine
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * 海拔标注开关仅在快照确有海拔数据时渲染；速度标注开关始终显示。
 */
@Composable
private fun ColumnScope.ShareToggles(
    data: RideCardData,
    withElevation: MutableState<Boolean>,
    withMax: MutableState<Boolean>,
) {
    // Null elevation drops both the switch and its divider, so the speed row comes first.
    if (data.elevation != null) {
        // Assigning the state runs the relay setter, which forwards the new value to the caller's
        // callback.
        SwitchRowLine(Icons.Filled.Terrain, "标注海拔变化", null, withElevation.value, { withElevation.value = it })
        SwitchGroupDivider()
    }
    SwitchRowLine(
        Icons.Filled.Speed, "标注速度", "最高时速 · 均速", withMax.value, { withMax.value = it },
    )
    // 速度标注下方的安全驾驶提示
    Text(
        text = "野径 GalneVia 不鼓励超速、竞速行驶。",
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        color = AppColors.sub, style = WtType.micro,
    )
}

/** [ShareToggles] 的值 + 回调形态,给持有普通 Boolean 状态的调用方用。 */
@Composable
internal fun ColumnScope.ToggleRows(
    data: RideCardData,
    withElevation: Boolean,
    onWithElevation: (Boolean) -> Unit,
    withMax: Boolean,
    onWithMax: (Boolean) -> Unit,
) = ShareToggles(data, relay(withElevation, onWithElevation), relay(withMax, onWithMax))

// A MutableState view whose writes go to the caller's callback.
private fun relay(current: Boolean, onChange: (Boolean) -> Unit) = object : MutableState<Boolean> {
    // Reads return the value captured when the relay was built, and a write does not change it.
    // The switch therefore shows a new position only after the caller recomposes with the new
    // value.
    override var value: Boolean
        get() = current
        set(v) = onChange(v)
    // Destructuring gives the captured value and the caller's callback as the setter.
    override fun component1() = current
    override fun component2() = onChange
}
