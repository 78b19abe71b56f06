/*
 * Draws small section headings, with or without a leading 16dp brand-colored icon, both as caption
 * text in the secondary color and marked as accessibility headings.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.theme.AppColors

/** 分组小标题：品牌色小图标 + 次文字色标题。 */
@Composable
fun SectionLabel(icon: ImageVector, label: String) {
    // mergeDescendants makes icon and text one heading node. The icon has a null content
    // description, so only the label is announced.
    Row(Modifier.semantics(mergeDescendants = true) { heading() }, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = AppColors.brand)
        Spacer(Modifier.size(6.dp))
        Text(label, color = AppColors.sub, style = WtType.caption)
    }
}

/** 无图标的分组小标题。 */
@Composable
fun SectionLabel(label: String) {
    Text(label, Modifier.semantics { heading() }, color = AppColors.sub, style = WtType.caption)
}
