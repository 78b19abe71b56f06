/*
 * Supplies the two entries of the avatar dropdown; each click sets the shared menu state to false
 * before running its callback, so the menu closes first.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AvatarBlockMenuContent(
    onPick: () -> Unit,
    uploading: Boolean,
    onUseWeChat: (() -> Unit)?,
    menu: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("从相册选择") },
        onClick = {
            menu.value = false
            onPick()
        },
    )
    // Only this item is disabled during an upload, and a null onUseWeChat still closes the menu
    // but does nothing else.
    DropdownMenuItem(
        text = { Text("使用微信头像") },
        enabled = !uploading,
        onClick = {
            menu.value = false
            onUseWeChat?.invoke()
        },
    )
}
