package cn.galnevia.app.data

/**
 * 一组俱乐部卡片（段头标题 + 条目）。
 */
data class ClubGroup(
    val title: String,
    val items: List<ClubCard>,
)
