/*
 * Holds the nickname display choice, where turning full on only takes effect while on is set, and
 * saves both flags across state restoration.
 */
package cn.galnevia.app.ui.share

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/** 昵称显示选择：[full] 仅在 [on] 时可选，关闭 [on] 会同时清除 [full]. */
data class ShareNicknameSel(val on: Boolean = true, val full: Boolean = false) {
    val fullEnabled get() = on
    fun withOn(v: Boolean) = copy(on = v, full = if (v) full else false)
    fun withFull(v: Boolean) = if (on) copy(full = v) else this

    companion object {
        /**
         * Restores by position: index 0 is on, index 1 is full.
         */
        val Saver: Saver<ShareNicknameSel, Any> = listSaver({ listOf(it.on, it.full) }) { ShareNicknameSel(it[0] as Boolean, it[1] as Boolean) }
    }
}
