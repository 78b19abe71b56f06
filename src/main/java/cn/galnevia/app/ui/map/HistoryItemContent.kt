/*
 * Renders one search-history row for a lazy list. LazyListScope.items calls it with an index, and
 * it draws that entry's history icon, its name on one line, and a divider underneath. The trip
 * draft, via points, searcher, keyboard, focus manager and state holders are used only by the
 * row's click handler, so every row acts on the same shared objects. The dense flag picks compact
 * or roomy spacing.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SearchHistory
import cn.galnevia.app.ui.theme.AppColors

/** 搜索历史条目行：图标 + 地点名，下方分隔线 */
internal class HistoryItemContent(
    private val items: List<SearchHistory.Entry>,
    private val dense: Boolean,
    private val draft: TripDraft,
    private val vias: SnapshotStateList<AiPlanPt>,
    private val searcher: PoiSearcher,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val editingFilledDelegate: PanelKeep,
    private val historyDelegate: MutableState<List<SearchHistory.Entry>>,
    private val queryDelegate: MutableState<String>,
    private val browsingDelegate: PanelKeep
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The lazy list invokes this once for each composed item. It supplies the LazyItemScope, and
     * index is the item's position in items.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
        val entry = items[index]
        // Each composition builds a new HistoryEntryFillAction for this entry, and it runs on tap.
        // With dense true, the row is at least DENSE_ROW_MIN_H tall and has 2.dp padding above and
        // below. With dense false, there is no minimum height and 11.dp padding above and below,
        // so a 15.sp line gets a taller row.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                onClick = HistoryEntryFillAction(
                    entry,
                    draft,
                    vias,
                    searcher,
                    keyboard,
                    focusManager,
                    editingFilledDelegate,
                    historyDelegate,
                    queryDelegate,
                    browsingDelegate
                )
            ).then(
                if (dense) Modifier.heightIn(
                    min = DENSE_ROW_MIN_H
                ).padding(vertical = 2.dp) else Modifier.padding(vertical = 11.dp)
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Icon(
                    imageVector = Icons.Filled.History,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.sub
                )
                Spacer(modifier = Modifier.size(10.dp))
                Text(
                    text = entry.name,
                    color = AppColors.ink,
                    fontSize = 15.sp,
                    maxLines = 1
                )
            }
        )
        // Every row gets a divider, the last one included. It belongs to the same list item, so it
        // scrolls and disappears together with its row.
        HorizontalDivider(color = AppColors.line)
    }
}
