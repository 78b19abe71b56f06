/*
 * Renders the replicate action as the primary button. It has no checked-in flag, so only busy
 * disables it.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.common.WildPrimaryButton

// 复刻(主按钮):请求进行中置灰防连点
@Composable
fun ReplicateButton(
    replicateLabel: String, onReplicate: () -> Unit, busy: MutableState<Boolean>,
    m: Modifier,
) {
    WildPrimaryButton(
        text = replicateLabel,
        onClick = onReplicate,
        modifier = m,
        enabled = !busy.value,
    )
}
