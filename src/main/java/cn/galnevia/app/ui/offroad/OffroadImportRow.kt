/*
 * Renders one imported route as a clickable list row and builds its one-line caption. The row
 * calls offroadRowMeta for its second text line, and a tap anywhere on the row runs onOpen.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun OffroadImportRow(
    item: OffroadImportSummary,
    onOpen: () -> Unit,
    onAction: (() -> Unit)? = null
) {
    // The weighted column takes all width left over, so the chevron always sits at the right edge.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight plus ellipsis lets a long title shrink so that the chips after it stay
                // visible.
                Text(item.title, Modifier.weight(1f), color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.size(6.dp))
                Chip("导入")
                if (item.isOffroad) { Spacer(Modifier.size(4.dp)); Chip("越野") }
            }
            Spacer(Modifier.size(2.dp))
            Text(offroadRowMeta(item), color = AppColors.sub, fontSize = 11.sp, maxLines = 1)
        }
        // When onAction is given, the chevron becomes its own button that runs onAction. Otherwise
        // it is only a smaller, tinted decoration.
        if (onAction != null) {
            IconButton(onClick = onAction) {
                Icon(Icons.Filled.ChevronRight, null)
            }
        } else {
            Icon(Icons.Filled.ChevronRight, null, tint = AppColors.sub, modifier = Modifier.size(20.dp))
        }
    }
}

fun offroadRowMeta(item: OffroadImportSummary): String {
    // listOfNotNull leaves out the review label when the item is unpublished. A published item
    // reads like "<distance> · 已提交审核 · 03-15".
    val parts = listOfNotNull(
        Fmt.kmFine(item.distanceM),
        if (item.published) "已提交审核" else null,
        SimpleDateFormat("MM-dd", Locale.ROOT).format(Date(item.importedAt))
    )
    return parts.joinToString(" · ")
}
