/*
 * Debounces POI searches driven by a Compose query, and routes spoken text either to an immediate
 * search or into the query state. A PanelSearch's handledQuery is shared between runs so that a
 * repeated query is skipped.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import cn.galnevia.app.data.SpokenRouting
import cn.galnevia.app.data.SpokenWrite
import kotlinx.coroutines.delay

/**
 * 面板辅助：debounce 250ms 后发起 [searcher] 搜索；查询为空时清空结果。
 * 查询与口述词 [spoken] 相同时强制在线搜索。
 */
@Composable
internal fun DebouncedSearch(
    searcher: PoiSearcher,
    query: String,
    /** 用户口述的词；与 [query] 相同时强制在线。 */
    spoken: String? = null,
    /** 多地点面板：按已处理的查询去重，相同查询不再重复发起。 */
    panel: PanelSearch? = null,
) {
    // Keying on searcher and query restarts the effect on each change and cancels any pending
    // delay, so only a query that stays unchanged for 250 ms is searched.
    LaunchedEffect(searcher, query) {
        if (query.isBlank()) {
            searcher.clear()
            panel?.handledQuery = null
            return@LaunchedEffect
        }
        if (panel?.handledQuery == query) return@LaunchedEffect
        delay(250)
        // This is set only after the delay, so a run cancelled during the wait does not mark its
        // query as handled.
        panel?.handledQuery = query
        searcher.search(query, spoken = query == spoken)
    }
}

@Composable
fun rememberPanelSearch(): PanelSearch {
    val searcher = rememberPoiSearcher()
    // Keyed on searcher, so one PanelSearch and its handledQuery persist per searcher instance.
    return remember(searcher) { PanelSearch(searcher) }
}

/** 写入口：记录口述词，再按 [SpokenRouting.plan] 决定直接搜索或写入查询。 */
internal fun writeSpoken(
    t: String, query: String?, searcher: PoiSearcher,
    setSpoken: (String?) -> Unit, setQuery: (String?) -> Unit,
) {
    setSpoken(t)
    // A null query is planned as an empty string.
    when (SpokenRouting.plan(t, query.orEmpty())) {
        // This branch searches right away instead of going through setQuery.
        SpokenWrite.SEARCH_SAME -> searcher.search(t, spoken = true)
        SpokenWrite.BYPASS_GUARD -> setQuery(t)
        SpokenWrite.ASSIGN -> setQuery(t)
    }
}
