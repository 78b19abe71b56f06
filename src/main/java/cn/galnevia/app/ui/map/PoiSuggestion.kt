package cn.galnevia.app.ui.map

/** 搜索候选：名称 + 副文本 + 坐标。 */
data class PoiSuggestion(val name: String, val sub: String, val lat: Double, val lon: Double)
