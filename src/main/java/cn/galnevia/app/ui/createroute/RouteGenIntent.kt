/*
 * Enumerates the two trip intents, each carrying its display label.
 */
package cn.galnevia.app.ui.createroute

// 出行意图:"去某地" / "兜一圈"
enum class RouteGenIntent(val label: String) {
    toPlace("去某地"),
    loop("兜一圈"),
}
