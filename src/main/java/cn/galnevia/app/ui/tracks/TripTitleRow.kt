/*
 * Lays out a trip card's title line inside a Row: a bold single-line title, followed by a Chip
 * when a tag is given.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/** 行程卡片标题:标题(单行省略) + 可选标签胶囊。 */
@Composable
internal fun RowScope.TripTitleRow(track: RecordedTrack, tag: String?) {
    // weight(1f, fill = false) lets a long title shrink and ellipsize to leave room for the chip,
    // but a short title does not stretch across the row.
    Text(
        track.title, Modifier.weight(1f, fill = false), style = WtType.body.copy(fontWeight = FontWeight.SemiBold),
        color = AppColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis
    )
    tag?.let { Spacer(Modifier.size(8.dp)); Chip(it) }
}
