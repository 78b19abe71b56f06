package cn.galnevia.app.data

/**
 * Shapes a spoken phrase into a search term for a place field: drops punctuation,
 * peels the intent/filler wrappers for the given slot, removes whitespace, upper-cases
 * ASCII letters and caps the length at [MAX_LEN] code points.
 */
object SpokenDestination {
    const val MAX_LEN = 40

    // CJK punctuation, stripped anywhere in the phrase together with ASCII punctuation.
    private const val CJK_PUNCT = "，。！？、；：“”‘’（）《》"

    /**
     * The ASCII ranges cover every printable symbol between space and tilde, so letters, digits
     * and the space itself survive.
     */
    private fun isPunct(c: Char): Boolean =
        c.code in 0x21..0x2f || c.code in 0x3a..0x40 || c.code in 0x5b..0x60 ||
            c.code in 0x7b..0x7e || c in CJK_PUNCT

    private fun isWs(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u3000' || c == '\u00a0'

    private val COMMON_PREFIXES = listOf(
        "导航去", "导航到", "带我去", "我要去", "我想去", "帮我找一下", "帮我找",
        "找一下", "搜一下", "搜索", "前往", "开到", "去", "到",
    )
    private val COMMON_SUFFIXES = listOf("怎么走", "怎么去", "在哪里", "在哪", "的路线", "导航")

    private val SLOT_PREFIXES: Map<SpokenSlot, List<String>> = mapOf(
        SpokenSlot.START to listOf("起点是", "起点", "出发点是", "出发点", "我现在在", "我在"),
        SpokenSlot.VIA to listOf("中途经过", "中途去", "顺路去", "顺便去", "途经", "途径", "经过", "路过", "先去", "先到"),
        SpokenSlot.END to listOf("目的地是", "目的地", "终点是", "终点"),
    )
    private val SLOT_SUFFIXES: Map<SpokenSlot, List<String>> = mapOf(
        SpokenSlot.START to listOf("出发"),
        SpokenSlot.VIA to emptyList(),
        SpokenSlot.END to emptyList(),
    )

    // Longest first so the longer form wins ("目的地是" vs "目的地").
    private val PREFIXES: Map<SpokenSlot, List<String>> = SpokenSlot.entries.associateWith { slot ->
        (COMMON_PREFIXES + SLOT_PREFIXES.getValue(slot)).sortedByDescending { it.length }
    }

    private val SUFFIXES: Map<SpokenSlot, List<String>> = SpokenSlot.entries.associateWith { slot ->
        (COMMON_SUFFIXES + SLOT_SUFFIXES.getValue(slot)).sortedByDescending { it.length }
    }

    // Cores that must not be left bare once "从…出发" is stripped from them.
    private fun protectedPlace(x: String): Boolean = x == "化" || x == "江" ||
        x.startsWith("化区") || x.startsWith("江县")

    fun normalize(raw: String): String = normalize(raw, SpokenSlot.END)

    fun normalize(raw: String, slot: SpokenSlot): String {
        // Drop punctuation, then trim whitespace.
        val text = raw.filter { !isPunct(it) }
        // A phrase made only of whitespace trims to "", and the result is then "".
        var a = 0
        var b = text.length - 1
        while (a <= b && isWs(text[a])) a++
        while (b >= a && isWs(text[b])) b--
        var s = if (a > b) "" else text.substring(a, b + 1)

        var cut: String? = null
        // Only one prefix is removed, the first match in longest-first order, so "导航去去X" keeps its
        // second "去".
        for (pre in PREFIXES.getValue(slot)) if (s.startsWith(pre)) { cut = pre; break }
        cut?.let { pre ->
            val rest = s.removePrefix(pre)
            // A prefix with nothing but whitespace after it stays part of the phrase.
            if (rest.any { j -> !isWs(j) }) s = rest
        }

        // This runs before suffix stripping because START also lists "出发" as a suffix, and
        // removing that first would leave "从X" for this step to miss.
        if (slot == SpokenSlot.START) s = stripFromDepart(s)

        var suf: String? = null
        for (sfx in SUFFIXES.getValue(slot)) if (s.endsWith(sfx)) { suf = sfx; break }
        suf?.let { s = s.removeSuffix(it) }

        val inner = buildString { for (c in s) if (!isWs(c)) append(c) }
        // Only ASCII letters are upper-cased.
        val cased = inner.map { if (it in 'a'..'z') it.uppercaseChar() else it }
            .joinToString("")
        // Counting code points means a surrogate pair is never split; 45 ideographs keep the first
        // 40.
        return if (cased.codePointCount(0, cased.length) > MAX_LEN) {
            cased.substring(0, cased.offsetByCodePoints(0, MAX_LEN))
        } else cased
    }

    // "我从 X 出发" / "从 X 出发" -> X.
    private fun stripFromDepart(s: String): String {
        val lead = when {
            s.startsWith("我从") -> "我从"
            s.startsWith("从") -> "从"
            else -> return s
        }
        if (!s.endsWith("出发") || s.length < lead.length + 2) return s
        val core = s.substring(lead.length, s.length - 2)
        if (core.isEmpty()) return s
        // "我从化出发" would otherwise strip to the bare word "化".
        if (protectedPlace(core)) return s.removePrefix("我")
        return core
    }

    /**
     * Only the basic CJK Unified Ideographs block counts; CJK punctuation and extension blocks do
     * not.
     */
    fun hasCjk(s: String): Boolean = s.any { it.code in 0x4e00..0x9fff }
}
