/*
 * Actions that FirstRideGroupRules.menu can offer for a first-ride row, each with a label.
 */
package cn.galnevia.app.ui.me

enum class FirstRideAction(val label: String) {
    Share("晒首骑"),
    MakeAnonymous("改成匿名"),
    ShowName("留名"),
}
