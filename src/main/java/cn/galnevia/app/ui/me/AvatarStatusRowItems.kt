/*
 * Lays out one avatar status line inside a flow row: the line's grey text, then up to two tappable
 * brand-coloured labels, each skipped when its value is null.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AvatarCloud
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun FlowRowScope.AvatarStatusRowItems(
    line: AvatarCloud.Line,
    onUseCloud: () -> Unit,
    onUpload: () -> Unit,
) {
    // Only the status text may wrap; it is centred across its lines.
    Text(line.text, color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
    // The primary action starts an upload through onUpload; a null action adds no item, so the row
    // may hold just the text and the secondary label.
    line.action?.let {
        Text(
            it,
            modifier = Modifier.clickable(onClick = onUpload),
            color = AppColors.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
    // The secondary action, when the line has one, triggers onUseCloud. Action labels never wrap,
    // so the flow row moves each one whole to a new line.
    line.secondaryAction?.let {
        Text(
            it,
            modifier = Modifier.clickable(onClick = onUseCloud),
            color = AppColors.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
