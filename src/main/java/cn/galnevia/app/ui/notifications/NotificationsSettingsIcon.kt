/*
 * Draws a settings gear in the theme's ink color, with a content description that screen readers
 * announce.
 */
package cn.galnevia.app.ui.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.AppColors

@Composable
fun NotificationsSettingsIcon() {
    Icon(Icons.Filled.Settings, "推送设置", tint = AppColors.ink)
}
