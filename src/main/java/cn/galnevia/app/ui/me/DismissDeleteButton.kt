/*
 * Cancel button for the account-deletion dialog; it only clears the shared flag that hides the
 * dialog and deletes nothing.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissDeleteButton(showDeleteConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") }
}
