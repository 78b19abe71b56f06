package cn.galnevia.app.data

/**
 * 评论框字数计数的纯规则:上限、计数、计数器显示、发送可用性与服务器失败提示。
 * 无 `android.*` 依赖,可被纯 JUnit 测。
 *
 * 字数计数器达到上限的 80% 才出现,低于门槛静默。
 * 评论没有字数下限,一个字也是有效评论。
 */
object ClubCommentRules {

    /** 服务器报「今日已评太多」的错误码。 */
    const val DAILY_LIMIT_CODE = "club_comment_daily_limit"

    /** 评论正文默认最多字数(服务器未给出上限时使用)。 */
    const val FALLBACK_MAX = 100

    /**
     * 生效上限:服务器回的值优先,缺失 / 非正数时回 [FALLBACK_MAX]。
     */
    fun limit(remote: Int?): Int {
        // A zero or negative remote value also falls back, so max is always positive; e.g. remote
        // 0 gives 100, and the counter appears from 80.
        return remote?.takeIf { it > 0 } ?: FALLBACK_MAX
    }

    /**
     * 评论正文的字数计数:去掉首尾空白后按 [ClubFormRules.runes] 计。
     */
    fun count(raw: String): Int = ClubFormRules.runes(raw.trim())

    /**
     * 计数器显示起点:`max * 4 / 5`(80%)—— [showsCounter] 的门槛。
     */
    fun counterFrom(max: Int): Int = max * 4 / 5

    /**
     * 字数计数器是否应显示:`count > 0 && count >= counterFrom(max)`。
     * 零字数静默;低于 80% 也静默。
     */
    fun showsCounter(count: Int, max: Int): Boolean =
        count > 0 && count >= counterFrom(max)

    /**
     * 计数器显示文本:`${count}/${max}`,例 `82/100`。
     */
    fun counterText(count: Int, max: Int): String = "$count/$max"

    /**
     * 服务器失败的用户提示:只有 429 且 `message` 非空白时原样使用服务器 `message`,
     * 其它返回 null(由 UI 落回本地化文案)。
     */
    fun note(status: Int?, message: String): String? = when {
        // Only a 429 uses the server text. Other statuses, a null status or a blank message give
        // null, and the UI uses its localized copy.
        status == 429 && message.isNotBlank() -> message
        else -> null
    }

    /**
     * "发布"按钮是否可点:正文非空、≤ 上限、且不在提交中。
     */
    fun canSend(count: Int, max: Int, posting: Boolean): Boolean =
        !posting && count > 0 && count <= max

    /** 正文是否超限。 */
    fun isOver(count: Int, max: Int): Boolean = count > max
}
