/*
 * Picks a one-character badge label from a club name by walking its Unicode code points.
 */
package cn.galnevia.app.data

/** 社团头像取首字标签的纯逻辑。 */
object ClubBadgeInitial {
    /** 取第一个字母或数字（含 CJK，跳过 emoji 等符号），全非字母数字返回 null。 */
    fun glyph(name: String): String? {
        var i = 0
        while (i < name.length) {
            val cp = name.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) return String(Character.toChars(cp))
            // Advances by two chars for a surrogate pair, so an emoji is skipped whole.
            i += Character.charCount(cp)
        }
        return null
    }
}
