/*
 * Lays out an entry row with a 22dp tinted icon, a column holding the title and an optional
 * subtitle, an optional trailing slot, and a right arrow. 大字号 decides where the trailing slot
 * goes. With a font scale of 1.5 or more, it sits under the texts. Otherwise it sits between the
 * column and the arrow.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.theme.AppColors

/** 入口行内容：icon + 标题副标 + 尾部 + 右箭头；字号 ≥1.5× 改下挂。 */
@Composable
internal fun EntryRow内容(icon: ImageVector, iconTint: Color, 标题: String, 副标: String?, 尾部: (@Composable () -> Unit)?) {
    // 有尾部且 fontScale≥1.5 时，把尾部挪到标题下单独占一行。
    val 大字号 = 尾部 != null && LocalDensity.current.fontScale >= 1.5f
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = iconTint)
        Spacer(Modifier.size(10.dp))
        // weight(1f) gives the column all the width left over after the icons and the trailing
        // slot, which keeps the arrow at the right edge.
        Column(Modifier.weight(1f)) {
            Text(标题, color = AppColors.ink, fontSize = 15.sp)
            if (副标 != null) Text(副标, color = AppColors.sub, fontSize = 12.sp)
            // At fontScale 1.5 with a trailing slot, 大字号 is true and the slot renders here with
            // 6dp above it.
            if (大字号) { Spacer(Modifier.size(6.dp)); 尾部?.invoke() }
        }
        // The !大字号 check stops the slot from rendering twice. At fontScale 1.3 the slot stays
        // inline here.
        if (尾部 != null && !大字号) { Spacer(Modifier.size(8.dp)); 尾部() }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = AppColors.sub)
    }
}
