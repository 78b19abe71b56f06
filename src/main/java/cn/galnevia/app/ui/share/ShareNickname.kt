/*
 * Decides which nickname, if any, appears on a share page. available requires login, shown applies
 * the on and full switches and masks the name otherwise, and headline puts the result in front of
 * the title. Masking counts characters with a hand-written splitter, so emoji sequences and flags
 * each count as one.
 */
package cn.galnevia.app.ui.share

/**
 * 分享页昵称的取值、显示形态与头文案。
 */
object ShareNickname {
    /**
     * 可用昵称:仅登录态且昵称去空白后非空时有值,否则 null。
     */
    fun available(loggedIn: Boolean, nickname: String?): String? {
        if (!loggedIn || nickname?.trim()?.takeIf { it.isNotEmpty() } == null) return null
        return nickname.trim()
    }

    /**
     * 显示形态:昵称为空或开关关 → null;开 → full ? 原名 : [mask]。
     */
    fun shown(nickname: String?, sel: ShareNicknameSel): String? {
        // An empty or blank nickname returns null before the switch is checked.
        val raw = nickname?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!sel.on) return null
        return if (sel.full) raw else mask(raw)
    }

    /** 标签:完整昵称。 */
    const val FULL_LABEL: String = "完整昵称"

    /** 标签:昵称。 */
    const val LABEL: String = "昵称"

    /** 昵称与标题间的分隔符。 */
    const val SEP: String = " · "

    /**
     * 头文案:有昵称则「昵称 · 标题」,无则只用标题。
     */
    fun headline(nick: String?, title: String): String = if (nick.isNullOrEmpty()) title else "$nick$SEP$title"

    /** 脱敏:1 字 → "*" · 2 字 → 首 + "*" · 3+ 字 → 首 + "**" + 尾(按 grapheme 计)。 */
    fun mask(raw: String): String {
        val chars = chars(raw.trim())
        return when {
            chars.isEmpty() -> ""
            chars.size == 1 -> "*"
            chars.size == 2 -> "${chars[0]}*"
            else -> "${chars.first()}**${chars.last()}"
        }
    }

    /**
     * 按 grapheme 拆分:ZWJ 序列、变体选择符、肤色修饰、标签字符、组合记号并入前一字,
     * 区域指示符(国旗)两两成对。
     */
    internal fun chars(s: String): List<String> {
        val out = ArrayList<StringBuilder>(); var flagRun = 0; var joinPrev = false; var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i); i += Character.charCount(cp)
            val isFlag = cp in 0x1F1E6..0x1F1FF
            // A code point joins the previous cluster when it follows a ZWJ, when it is itself an
            // extender, or when it is the second regional indicator of a pair. For example, two
            // indicators form one flag, and a third starts a new cluster.
            val join = out.isNotEmpty() && (joinPrev || cp.extends() || isFlag && flagRun == 1)
            if (join) out.last().appendCodePoint(cp) else out += StringBuilder().appendCodePoint(cp)
            // flagRun counts the indicators in the current cluster. Any non-joining, non-flag code
            // point resets it to 0.
            if (isFlag) flagRun = if (join) flagRun + 1 else 1 else if (!join) flagRun = 0
            joinPrev = cp == 0x200D
        }
        return out.map { it.toString() }
    }

    private fun Int.extends(): Boolean = this == 0x200D || this in 0xFE00..0xFE0F ||
        this in 0x1F3FB..0x1F3FF || this in 0xE0020..0xE007F ||
        when (Character.getType(this)) {
            Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            -> true
            else -> false
        }
}
