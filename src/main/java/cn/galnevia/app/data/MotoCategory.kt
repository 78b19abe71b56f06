/*
 * Fixed, ordered list of motorcycle category labels.
 */
package cn.galnevia.app.data

/**
 * 摩托车分类的固定列表。
 */
object MotoCategory {
    val all: List<String> =
        listOf("仿赛", "街车", "ADV 拉力", "巡航", "踏板", "复古", "越野", "其他")
}
