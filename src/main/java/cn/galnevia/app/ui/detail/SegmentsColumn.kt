/*
 * Lists a route's segments in seq order, each titled by legName from the waypoint names, followed
 * by the optional segment note.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.orNullIfEmpty
import cn.galnevia.app.ui.theme.AppColors

/**
 * 分段列表:按顺序逐段显示 [SegmentRow];任一段带 facts 时行距加大;末尾附分段备注(非空时)。
 */
@Composable
fun SegmentsColumn(detail: RouteDetail, orderedWaypointNames: List<String>) {
    // Sorting a copy leaves detail.segments untouched; equal seq values keep their original order.
    val segs = detail.segments.sortedBy { it.seq }
    val hasFacts = segs.any { it.facts.orNullIfEmpty() != null }
    Column(verticalArrangement = Arrangement.spacedBy(if (hasFacts) 12.dp else 8.dp)) {
        // Rows are expandable only with at least two segments, so a single segment always renders
        // fixed.
        segs.forEach { seg ->
            SegmentRow(seg,
                title = legName(orderedWaypointNames, seg),
                expandable = segs.size >= 2)
        }
        // Whitespace-only notes are dropped after trimming.
        detail.segmentsNote?.trim()?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = AppColors.sub, fontSize = 11.sp)
        }
    }
}
