/*
 * Renders one search-suggestion row. For an index from the lazy list, it reads that PoiSuggestion
 * and passes it to SuggestionRow with the dense flag. A tap calls fill with the shared draft,
 * vias, searcher, keyboard, focus manager and state holders, plus the suggestion's name, latitude
 * and longitude.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SearchHistory

/** 搜索建议行：点击后用该地点回填 */
internal class SuggestionItemContent(
    private val items: List<PoiSuggestion>,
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
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val s = items[index]
        // The click lambda captures s instead of index, so a tap fills with the suggestion this
        // row shows.
        SuggestionRow(
            suggestion = s,
            dense = dense,
            onClick = { fill(draft, vias, searcher, keyboard, focusManager, editingFilledDelegate, historyDelegate, queryDelegate, s.name, s.lat, s.lon) }
        )
    }
}
