package cn.galnevia.app.ui.map

/** POI 面板的固定状态:搜索中、错误文本、空结果对应的查询 */
data class PoiFixture(
    /** 是否正在搜索 */
    val searching: Boolean,
    /** 错误文本 */
    val errorText: String?,
    /** 显示为空结果的查询 */
    val emptyQuery: String?
)
