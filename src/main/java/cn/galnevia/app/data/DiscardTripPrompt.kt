/*
 * Supplies the title, body text and option list for the confirmation before discarding a trip with
 * photos not yet saved to the album; needed() skips the prompt when that count is zero.
 */
package cn.galnevia.app.data

/**
 * 放弃这一趟前的"未存相册"确认:标题、正文与可选项。纯逻辑,由调用方渲染与执行。
 */
object DiscardTripPrompt {
    /** 确认题标题。 */
    const val TITLE: String = "放弃这一趟?"

    /** 确认题正文:N = 未存相册的照片数。 */
    fun body(unsaved: Int): String =
        "还有 $unsaved 张照片没存到相册,放弃后会一起删除。"

    /** 可选项;调用方逐项渲染。 */
    enum class Choice(val label: String) {
        /**
         * Listed by choices() only when the album is writable.
         */
        SAVE_THEN_DISCARD("存到相册后放弃"),
        DISCARD("直接放弃"),
        CANCEL("取消"),
    }

    /** 相册能写时三选一;不能写时降为二选一,别让"存后放弃"成死按钮。 */
    fun choices(albumAvailable: Boolean): List<Choice> =
        if (albumAvailable) listOf(Choice.SAVE_THEN_DISCARD, Choice.DISCARD, Choice.CANCEL)
        else listOf(Choice.DISCARD, Choice.CANCEL)

    /** 有未存才拦;零则直接放行(不弹题)。 */
    fun needed(unsaved: Int): Boolean = unsaved > 0
}
