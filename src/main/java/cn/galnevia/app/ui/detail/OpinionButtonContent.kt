/*
 * Shows an icon followed by a text label inside a button row, both in the same tint colour. As a
 * RowScope extension, invoke can only be called from row content.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 表态按钮内容:图标 + 文字,同色着色。
 */
internal class OpinionButtonContent(
    private val icon: ImageVector,
    private val desc: String,
    private val tint: Color,
    private val label: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(icon, desc, Modifier.size(18.dp), tint)
        // The fixed 5 dp gap separates the 18 dp icon from the 13 sp label.
        Spacer(Modifier.size(5.dp))
        Text(label, color = tint, fontSize = 13.sp)
    }
}
