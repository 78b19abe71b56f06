/*
 * Decides what a back press on the navigation page should do from a snapshot of page and
 * exit-sheet state. interceptOn treats a null server flag as on. route then checks the State
 * fields in a fixed order, and the first match wins.
 */
package cn.galnevia.app.navi

object NaviQuitPolicy {
    fun interceptOn(server: Boolean?): Boolean = server != false

    data class State(
        val pageGone: Boolean,
        val finishing: Boolean,
        val stateSaved: Boolean,
        val sheetPresent: Boolean,
        val sheetAttached: Boolean,
        val sheetShowing: Boolean,
        val quietExit: Boolean,
    )

    sealed interface Route {
        data object AskQuiet : Route
        data object Ask : Route
        data class QuitNow(val why: String) : Route
        data class HandToSdk(val why: String) : Route
        data object Ignore : Route
    }

    fun route(intercept: Boolean, s: State): Route = if (!intercept)
        when {
            s.pageGone -> Route.Ignore
            s.finishing -> Route.Ignore
            !s.sheetPresent -> Route.HandToSdk("退出问句那一层不在,回落到百度自己的退出确认")
            s.sheetShowing -> Route.Ignore
            s.quietExit -> Route.HandToSdk("去集合点那一趟,交回百度自己的退出确认(不问收尾)")
            else -> Route.Ask
        }
    else when {
        s.pageGone -> Route.Ignore
        s.sheetShowing -> Route.Ignore
        s.finishing -> Route.QuitNow("页面正在关,问句弹不出来,直接结束")
        s.stateSaved -> Route.QuitNow("页面状态已保存,问句弹不出来,直接结束")
        !s.sheetPresent -> Route.QuitNow("问句那一层不在,直接结束")
        !s.sheetAttached -> Route.QuitNow("问句那一层没挂上窗口,直接结束")
        s.quietExit -> Route.AskQuiet
        else -> Route.Ask
    }
}
