/*
 * Cancel button for the contact report confirmation that closes it by setting its flag to false.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ConfirmContactReportButton(
    confirmContactReport: MutableState<Boolean>,
) {
    // With no keys, this keeps the first state holder it was given across recompositions.
    val onClick = remember {
        { confirmContactReport.value = false }
    }
    TextButton(onClick = onClick) { Text("取消") }
}
