/*
 * Renders the destination panel's middle area: an optional map-pick entry row, then either a
 * no-match hint or the search status, then one lazy list with history rows above POI results. What
 * shows is decided on each recomposition from the searcher's results, searching flag, error text
 * and last empty query, together with the query and history states. The draft, vias, keyboard,
 * focus manager and both PanelKeep values are not read here; they are handed on to every history
 * and result row.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.SearchHistory

/** 目的地面板的中间列表区：地图选点入口、搜索状态、搜索历史与结果列表。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DestinationListAreaContent(
    listMod: Modifier,
    searcher: PoiSearcher,
    tight: Boolean,
    showInput: Boolean,
    openMapPick: () -> Unit,
    dense: Boolean,
    listState: LazyListState,
    query: MutableState<String>,
    history: MutableState<List<SearchHistory.Entry>>,
    draft: TripDraft,
    vias: SnapshotStateList<AiPlanPt>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    editingFilled: PanelKeep,
    browsing: PanelKeep,
) {
    // Kept only while it still equals the typed text after trimming and a finished search returned
    // nothing; e.g. emptyQuery "cafe " against typed " cafe" gives a non-null noMatch.
    val noMatch = searcher.emptyQuery?.takeIf {
        it.trim() == query.value.trim() &&
            searcher.results.isEmpty() && !searcher.searching
    }
    // 紧凑模式下有搜索结果，或未键入且有历史时，隐藏地图选点入口。
    val browseResults = tight && (
        searcher.results.isNotEmpty() ||
            (query.value.isBlank() && history.value.isNotEmpty())
        )
    // An error hides the entry unless it coincides with the no-match state, which still offers map
    // picking.
    if (showInput && !browseResults && !searcher.searching &&
        (searcher.errorText == null || noMatch != null)
    ) {
        MapPickEntryRow(openMapPick = openMapPick, dense = dense)
    }
    if (noMatch != null) MapPickNoMatch(noMatch, openMapPick)
    else SearchStatus(searcher, query.value.isNotBlank())
    // 列表不足一屏（无法滚动）时关闭越界回弹效果。
    val scrollable = listState.canScrollForward || listState.canScrollBackward
    // When the list can scroll, the inherited configuration is passed through unchanged.
    CompositionLocalProvider(
        LocalOverscrollConfiguration provides if (scrollable) LocalOverscrollConfiguration.current else null,
    ) {
        LazyColumn(state = listState, modifier = listMod.fillMaxWidth()) {
            // 未键入且无搜索结果时显示搜索历史；尚无历史时不显示。
            if (showInput && query.value.isBlank() &&
                searcher.results.isEmpty() && history.value.isNotEmpty()
            ) {
                // 紧凑模式下不显示表头
                if (!tight) item(content = ComposableSingletonsMapSearch.historyHeader)
                // Rows are built by index, so each one reads history.value when it composes; they
                // get the same states and callbacks as result rows.
                items(
                    history.value.size,
                    itemContent = { HistoryItemContent(history.value, dense, draft, vias, searcher, keyboard,
                        focusManager, editingFilled, history, query, browsing)(this, it) },
                )
            }
            // Picking fills the current slot, records the pick in history and hides the keyboard
            // once the end is set.
            items(
                searcher.results.size,
                itemContent = { SuggestionItemContent(searcher.results, dense, draft, vias, searcher, keyboard,
                    focusManager, editingFilled, history, query, browsing)(this, it) },
            )
        }
    }
}
