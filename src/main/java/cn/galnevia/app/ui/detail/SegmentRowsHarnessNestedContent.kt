/*
 * Emits one SegmentRow per segment and label pair, preserving the list's order.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.RouteSegment
import kotlin.Pair

private class SegmentRowsHarnessNestedContent(private val rows: List<Pair<RouteSegment, String>>) :
    (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Nothing is drawn when the list is empty.
        for (i in rows) {
            val first = i.first
            val second = i.second
            SegmentRow(first, second)
        }
    }
}
