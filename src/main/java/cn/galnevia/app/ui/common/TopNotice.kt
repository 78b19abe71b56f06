/*
 * Keeps one plain notice and one action notice as Compose state, settable only through its
 * methods. Clearing checks identity: consume compares text by equality, dismiss compares the
 * action by reference, so an older caller cannot clear a newer notice.
 */
package cn.galnevia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 顶部通知的状态源。
 */

object TopNotice {

    /**
     * 当前显示的小提示文本。
     */

    var text by mutableStateOf<String?>(null)
        private set

    /**
     * 当前显示的带操作按钮的提示。
     */

    var action by mutableStateOf<Action?>(null)
        private set

    /**
     * 显示一个小提示（去除首尾空白后为空则忽略）。
     */

    fun show(t: String) {
        val s = t.trim()
        // Blank input leaves the existing text unchanged rather than clearing it.
        if (s.isNotEmpty()) text = s
    }

    /**
     * 清除指定文本。
     * 仅当当前文本仍为 [shown] 时清除，避免误清除后来出现的新提示。
     */

    internal fun consume(shown: String) {
        if (text == shown) text = null
    }

    /**
     * 显示带操作按钮的提示。
     */

    fun showAction(text: String, actionTitle: String, onAction: () -> Unit): Action {
        val a = Action(text, actionTitle, onAction)
        // Replaces any earlier action; the returned instance is the handle dismiss needs.
        action = a
        return a
    }

    /**
     * 移除指定操作提示。
     * 只清除这个确切的提示实例，避免误删其他提示。
     */

    fun dismiss(a: Action) {
        if (action === a) action = null
    }

    /**
     * 带操作按钮的提示实例。
     */

    class Action internal constructor(
        val text: String,
        val actionTitle: String,
        val onAction: () -> Unit,
    ) {
        /**
         * 提示变为可见的时间（毫秒）。
         */

        @Volatile
        var visibleAtMs: Long = 0L
    }
}
