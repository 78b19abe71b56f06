/*
 * Delete button for the account-removal confirmation dialog: a tap always closes the dialog, and
 * starts deletion only while a session exists.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ProfileStore

@Composable
internal fun ConfirmDeleteButton(
    showDeleteConfirm: MutableState<Boolean>,
    nickDirty: MutableState<Boolean>,
    bioDirty: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showDeleteConfirm.value = false
            if (ProfileStore.isLoggedIn) {
                deleteAccount(nickDirty, bioDirty)
            }
        },
    ) {
        Text("删除", color = androidx.compose.ui.graphics.Color(0xFFFF4D6A))
    }
}
