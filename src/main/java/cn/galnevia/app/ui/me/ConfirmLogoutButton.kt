package cn.galnevia.app.ui.me

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ProfileStore

/**
 * Closes the dialog first; logs out (revoking the session on the server) only if still logged in.
 */
@Composable
internal fun ConfirmLogoutButton(showLogoutConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showLogoutConfirm.value = false
            if (ProfileStore.isLoggedIn) ProfileStore.logout(revokeOnServer = true)
        },
    ) { Text("退出") }
}
