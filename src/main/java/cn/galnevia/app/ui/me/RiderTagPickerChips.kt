/*
 * Emits one picker chip per tag in the given order, marking a chip shown when its id is in
 * shownIds and focused when it matches the focus tag's id.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.galnevia.app.data.RiderTagResult

/** 标签 chip 列表：标出已佩戴与当前焦点。 */
@Composable
internal fun FlowRowScope.RiderTagPickerChips(
    ordered: List<RiderTagResult>,
    shownIds: List<String>,
    focus: RiderTagResult?,
    focusId: MutableState<String?>,
) {
    ordered.forEach { tag ->
        val shown = tag.id in shownIds
        // A null focus leaves every chip unfocused.
        val focused = focus?.id == tag.id
        PickerChip(
            tag = tag,
            shown = shown,
            focused = focused,
            // 点击 chip 只切换焦点。
            onClick = remember(focusId, tag) { { focusId.value = tag.id } },
        )
    }
}
