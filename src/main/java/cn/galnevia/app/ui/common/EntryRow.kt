package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import cn.galnevia.app.ui.theme.AppColors

/**
 * 入口行：整行可点（[onClick]），图标 + 标题副标 + 可选尾部 + 右箭头。
 */
@Composable
fun EntryRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    containerColor: Color = Color.Transparent,
    iconTint: Color = AppColors.brand,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().background(containerColor).clickable(role = Role.Button, onClick = onClick)) {
        EntryRow内容(icon, iconTint, title, subtitle, trailing)
    }
}
