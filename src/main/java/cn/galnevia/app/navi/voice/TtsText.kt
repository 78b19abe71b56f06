/*
 * Normalises spoken navigation text and cuts long text into chunks for continuous playback,
 * counting lengths in code points. canonical tidies whitespace and punctuation before
 * joinHanDigits; chunks cuts at full-width marks, hard-cuts long pieces, merges neighbours under a
 * cap and folds wordless scraps into the previous chunk.
 */
package cn.galnevia.app.navi.voice

/**
 * 车载连读播报的 TTS 纯文本策略：规范化播报文本，并把长文切成连读块。
 */
internal object TtsText {
    /** 触发分段的长度阈值（码点数）。 */
    const val SPLIT_ABOVE = 30

    /** 聚合块的上限（码点）。 */
    const val CHUNK_MAX = 30

    /** 首块上限（码点）。 */
    const val FIRST_MAX = 15

    /** 切句用的全角标点（码点）。 */
    private val SPLIT_MARKS = setOf('，'.code, '。'.code, '；'.code, '！'.code, '？'.code, '、'.code, '：'.code)

    /**
     * 长段硬切上限（码点）。自然句切不动的超长串按此切开。
     */
    const val HARD_MAX = 160

    /**
     * 规范化播报文本：
     *  1. 连续空白折叠成单个半角空格，首尾空白去掉；
     *  2. 常见半角标点（, ? ! ;）换成中文全角；
     *  3. 最后经 [joinHanDigits] 去掉汉字与数字之间的空格。
     */
    fun canonical(s: String): String {
        val out = StringBuilder(s.length)
        // gap turns true only after something was written, so leading whitespace is dropped;
        // trailing whitespace is never written because a space is appended only before the next
        // visible character.
        var gap = false
        for (c in s) {
            if (c.isWhitespace()) {
                gap = out.isNotEmpty()
                continue
            }
            if (gap) {
                out.append(' ')
                gap = false
            }
            out.append(
                when (c) {
                    ',' -> '，'
                    '?' -> '？'
                    '!' -> '！'
                    ';' -> '；'
                    else -> c
                },
            )
        }
        return joinHanDigits(out.toString())
    }

    /** 折叠汉字-数字/数字-汉字之间的单个半角空格；其他空格完整保留。 */
    fun joinHanDigits(s: String): String {
        // Under three characters there is no character-space-character triple, and with no space
        // there is nothing to drop.
        if (s.length < 3 || ' ' !in s) return s
        val out = StringBuilder(s.length)
        for (i in s.indices) {
            val ch = s[i]
            // A space is dropped only between a CJK ideograph and an ASCII digit in either order,
            // e.g. "第 3 条" becomes "第3条"; spaces between two digits or two ideographs stay.
            val drop = ch == ' ' && i > 0 && i + 1 < s.length &&
                (ideograph(s[i - 1]) && asciiDigit(s[i + 1]) ||
                    asciiDigit(s[i - 1]) && ideograph(s[i + 1]))
            if (!drop) out.append(ch)
        }
        return out.toString()
    }

    /**
     * Letters, numbers and combining marks count as word content; punctuation, symbols and spaces
     * do not.
     */
    private fun isWord(cp: Int): Boolean =
        when (Character.getType(cp)) {
            Character.UPPERCASE_LETTER.toInt(),
            Character.LOWERCASE_LETTER.toInt(),
            Character.TITLECASE_LETTER.toInt(),
            Character.MODIFIER_LETTER.toInt(),
            Character.OTHER_LETTER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt(),
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.NON_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            -> true

            else -> false
        }

    private fun asciiDigit(c: Char): Boolean = c in '0'..'9'

    /**
     * Checked per UTF-16 char, so ideographs outside the Basic Multilingual Plane never match.
     */
    private fun ideograph(c: Char): Boolean =
        c in '㐀'..'䶿' || c in '一'..'鿿' || c in '豈'..'﫿'

    /**
     * 把 [s] 切成连读块：先按全角标点切句，超长段按 [HARD_MAX] 硬切，
     * 再聚合成块（首块不超过 [FIRST_MAX]，其后不超过 [CHUNK_MAX]）；
     * 不含文字的碎片并入上一块。
     * ≤[CHUNK_MAX] 码点直接返回 listOf(s)；切不出内容时也退回整段。
     */
    fun chunks(s: String): List<String> {
        // Working on code points keeps surrogate pairs whole when cutting and counting.
        val cps = s.codePoints().toArray()
        if (cps.size <= CHUNK_MAX) return listOf(s)
        val raw = ArrayList<IntArray>()
        var buf = ArrayList<Int>()
        for (cp in cps) {
            buf.add(cp)
            if (cp in SPLIT_MARKS) {
                raw.add(buf.toIntArray())
                buf = ArrayList()
            }
        }
        if (buf.isNotEmpty()) raw.add(buf.toIntArray())

        // 超长段按 HARD_MAX 硬切。
        val hard = ArrayList<IntArray>()
        for (piece in raw) {
            var off = 0
            while (off < piece.size) {
                // A 350-code-point fragment with no marks becomes pieces of 160, 160 and 30.
                val end = minOf(off + HARD_MAX, piece.size)
                hard.add(piece.copyOfRange(off, end))
                off = end
            }
        }

        // 相邻片段聚合，总长不超过当前上限。
        val merged = ArrayList<IntArray>()
        var prev = IntArray(0)
        for (frag in hard) {
            // 首块上限 FIRST_MAX，其后 CHUNK_MAX。
            val cap = if (merged.isEmpty()) FIRST_MAX else CHUNK_MAX
            when {
                // A lone fragment starts a block even when longer than the cap, so a block can
                // reach HARD_MAX.
                prev.isEmpty() -> prev = frag
                prev.size + frag.size <= cap -> prev += frag
                else -> {
                    merged.add(prev)
                    prev = frag
                }
            }
        }
        if (prev.isNotEmpty()) merged.add(prev)
        val pieces = ArrayList<String>()
        for (piece in merged) {
            val t = String(piece, 0, piece.size).trim(' ')
            if (t.isEmpty()) continue
            // 不含文字的碎片追加到上一段；合并后超过 HARD_MAX 则丢弃。
            if (pieces.isNotEmpty() && t.codePoints().noneMatch { isWord(it) }) {
                val lastIdx = pieces.size - 1
                val prevText = pieces[lastIdx]
                val combined = prevText.codePointCount(0, prevText.length) +
                    t.codePointCount(0, t.length)
                if (combined <= HARD_MAX) pieces[lastIdx] = prevText + t
                continue
            }
            pieces += t
        }
        // 没切出任何内容时退回整段。
        return pieces.ifEmpty { listOf(s) }
    }
}
