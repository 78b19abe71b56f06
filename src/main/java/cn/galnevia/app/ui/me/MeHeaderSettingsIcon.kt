/*
 * Draws the outlined settings icon in the caller's tint, with 设置 as its accessibility description;
 * a wrapping element must handle clicks.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Composable 函数（HeaderSettingsIcon），用于界面 UI 渲染。
@Composable
internal fun HeaderSettingsIcon(tint: Color) {
    Icon(Icons.Outlined.Settings, "设置", tint = tint)
}
