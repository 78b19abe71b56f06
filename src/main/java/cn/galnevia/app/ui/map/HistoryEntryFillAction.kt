/*
 * Handles a tap on one search-history entry as a no-argument function. Calling it passes the
 * entry's name and coordinates, along with the panel's draft, vias, searcher, keyboard, focus and
 * history state, to fill.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SearchHistory

/** 点击历史条目：按该条目的名称与坐标填入。 */
internal class HistoryEntryFillAction(
    private val entry: SearchHistory.Entry,
    private val draft: TripDraft,
    private val vias: SnapshotStateList<AiPlanPt>,
    private val searcher: PoiSearcher,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val editingFilled: PanelKeep,
    private val history: MutableState<List<SearchHistory.Entry>>,
    private val query: MutableState<String>,
    private val browsing: PanelKeep
) : () -> Unit {

    /**
     * entry is read on every call, and each call runs fill again with the same captured state.
     */
    override fun invoke() {
        fill(
            draft, vias, searcher, keyboard, focusManager,
            editingFilled, history, query, entry.name, entry.lat, entry.lon
        )
    }
}
