/*
 * Enumerates the route sort orders, each pairing an API value with a display label.
 */
package cn.galnevia.app.ui.discover

enum class RouteSort(val api: String, val label: String) {
    hot("hot", "复刻最多"),
    near("near", "离我最近"),
    reputation("reputation", "口碑"),
    newest("newest", "最新"),
    distance("distance","最长"),
}
