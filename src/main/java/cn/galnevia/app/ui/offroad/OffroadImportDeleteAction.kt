/*
 * Trash-can icon button for a page header; its tap is passed straight to onClick.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cn.galnevia.app.ui.theme.AppColors

/** 页头的删除按钮。 */
@Composable
internal fun OffroadImportDeleteAction(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.Outlined.Delete, contentDescription = "删除", tint = AppColors.sub) }
}
