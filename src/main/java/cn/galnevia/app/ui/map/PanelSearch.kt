package cn.galnevia.app.ui.map

/** 面板搜索状态:搜索器与已处理过的查询 */
class PanelSearch(val searcher: PoiSearcher) {
    /** 已处理过的查询 */
    var handledQuery: String? = null
}
