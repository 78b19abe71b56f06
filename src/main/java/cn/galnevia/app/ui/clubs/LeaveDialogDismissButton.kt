/*
 * Cancel button of the leave dialog that closes it by setting confirmLeave to false.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LeaveDialogDismissButton(
    confirmLeave: MutableState<Boolean>,
) {
    // Keyed on the state holder, so a different holder gets a fresh lambda.
    val onClick = remember(confirmLeave) {
        { confirmLeave.value = false }
    }
    TextButton(onClick = onClick) { Text("取消") }
}
