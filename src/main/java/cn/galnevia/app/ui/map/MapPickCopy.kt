/*
 * Holds the fixed UI strings for picking a point on the map, plus one formatter for an empty
 * search result.
 */
package cn.galnevia.app.ui.map

/**
 * 地图选点的界面文案。
 */
object MapPickCopy {
    /**
     * Same text as PAGE_TITLE, but kept as a separate constant.
     */
    const val ENTRY_TITLE = "在地图上选点"
    const val ENTRY_SUB = "搜不到的地方,拖地图对准它"

    /** 页面标题 */
    const val PAGE_TITLE = "在地图上选点"

    /** 底卡主标题 */
    const val MOVING = "松手后识别地点"
    /**
     * Shown while the phase is Resolving, after the map stops moving.
     */
    const val RESOLVING = "正在识别地点…"

    /** 确认键 */
    const val USE = "用这个位置"

    /** 搜索无结果提示 */
    fun noMatch(term: String): String = "没搜到「$term」"

    /** 上移/下移按钮文案 */
    const val MOVE_UP = "上移"
    const val MOVE_DOWN = "下移"
}
