/*
 * Shows the club detail toolbar actions based on a ClubAccess, and only writes to MutableState
 * flags owned by the caller. Share appears independently, while canManage chooses between Settings
 * and the overflow menu. Each menu item closes the menu before setting its own flag.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubAccess

/**
 * 详情页动作按钮：可分享时显示分享；可管理时显示设置，否则显示更多菜单（举报、退出）。
 */
@Composable
internal fun ClubDetailActions(
    access: ClubAccess?,
    onOpenSettings: () -> Unit,
    sharing: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    onNeedLogin: () -> Unit,
    reporting: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
) {
    // With a null access nothing is emitted, not even the overflow button.
    if (access == null) return
    if (access.canShare) {
        IconButton(onClick = { sharing.value = true }) { Icon(Icons.Default.Share, "分享") }
    }
    // Managers never see Report or Leave, so canManage with canLeave true still shows no Leave
    // item.
    if (access.canManage) {
        IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, "设置") }
    } else {
        Box {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Default.MoreVert, "更多操作")
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                if (access.canReport) {
                    // Report goes through guardLogin with onNeedLogin, while Leave below sets
                    // confirmLeave without that wrapper.
                    DropdownMenuItem(text = { Text("举报") }, onClick = { menu.value = false; guardLogin(onNeedLogin) { reporting.value = true } })
                }
                if (access.canLeave) {
                    DropdownMenuItem(text = { Text("退出俱乐部") }, onClick = { menu.value = false; confirmLeave.value = true })
                }
            }
        }
    }
}
