/*
 * Renders the check-in action as a secondary button whose enabled state comes from two
 * caller-owned flags.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.common.WildSecondaryButton

// 请求进行中或已打卡 → 置灰不可点
@Composable
fun CheckinButton(
    checkinLabel: String, onCheckin: () -> Unit,
    busy: MutableState<Boolean>, checkedIn: MutableState<Boolean>,
    m: Modifier,
) {
    // Reading both states here recomposes the button when either flips.
    WildSecondaryButton(
        text = checkinLabel,
        onClick = onCheckin,
        modifier = m,
        enabled = !busy.value && !checkedIn.value,
    )
}
