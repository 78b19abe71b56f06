package cn.galnevia.app.ui.me

/** 状态读取结果: 检查中 / 已应答 / 失败 (附原因)。 */
sealed interface StatusRead {

    public data object Checking : StatusRead

    public data object Answered : StatusRead

    /**
     * Only failures carry a reason; the other states hold no data.
     */
    public data class Failed(
        public val reason: String,
    ) : StatusRead
}
