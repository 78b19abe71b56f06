/*
 * Cancel button for the logout dialog; clearing the shared flag hides it and leaves the session
 * untouched.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissLogoutButton(showLogoutConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showLogoutConfirm.value = false }) { Text("取消") }
}
