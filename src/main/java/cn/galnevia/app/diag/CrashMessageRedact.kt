package cn.galnevia.app.diag

import kotlin.text.Regex

/**
 * Masks identifying data in a crash message. Fails closed: if redaction itself
 * throws, a fixed placeholder is returned instead of the message.
 */
object CrashMessageRedact {

    /** Returned when the redactor itself throws. */
    const val FAILED_PLACEHOLDER = "<redact failed>"

    /** Input is truncated to this length before any pattern runs. */
    const val MAX_INPUT = 8_192

    /** Maximum number of object-stripping passes. */
    const val OBJECT_ROUNDS = 8

    fun redact(s: String): String = try {
        redactUnsafe(s)
    } catch (_: Throwable) {
        FAILED_PLACEHOLDER
    }

    private const val BRACE_MARK = '\uE001'
    private const val PAREN_MARK = '\uE000'

    /** How far before a quote the keep rules look. */
    private const val LOOKBEHIND = 64

    private val quoted = Regex("")

    /**
     * A quoted span is kept verbatim only when it opens with the paired quote
     * character and directly follows one of these VM message phrases.
     */
    private val keepAfter: List<Pair<Char, Regex>> = listOf(
        '\'' to Regex("""Attempt to invoke (?:virtual|interface|direct|static|super) method \z"""),
        '\'' to Regex("""Attempt to (?:read from|write to) field \z"""),
        '"' to Regex("""(?<![A-Za-z0-9_])library \z"""),
        '"' to Regex("""couldn't find \z"""),
        '"' to Regex("""cannot locate symbol \z"""),
        '"' to Regex("""Didn't find class \z"""),
        '\'' to Regex("""\(declaration of \z"""),
    )
    private val KEEP_BODY = Regex("")

    private val url = Regex("")
    private val email = Regex("")
    private val path = Regex("")
    private val parenObject = Regex("")
    private val braceObject = Regex("")
    private val identityHash = Regex("")
    private val uuid = Regex("")
    private val hex = Regex("")

    /** Replaces each quoted span by its bare quote pair unless a keep rule applies. */
    private fun maskQuoted(s: String): String = quoted.replace(s) { m ->
        val t = m.value
        val open = t.first()
        val close = t.last()
        val body = t.substring(1, t.length - 1)
        val start = maxOf(0, m.range.first - LOOKBEHIND)
        val before = s.substring(start, m.range.first)
        val keep = keepAfter.any { (c, r) -> c == open && r.containsMatchIn(before) }
        if (keep && KEEP_BODY.matches(body)) m.value else "" + open + close
    }

    /** ASCII or fullwidth decimal digit. */
    private fun isDigit(c: Char): Boolean = c in '0'..'9' || c in '０'..'９'

    private fun isDot(c: Char): Boolean = c == '.' || c == '．'

    /**
     * Replaces dotted numeric runs (such as `1.2.3`, optionally signed) with '#';
     * a number without a dotted group is copied unchanged.
     */
    private fun maskDecimals(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A '-' is a sign only when a digit follows and its predecessor cannot end an operand.
            val signed = c == '-' && i + 1 < s.length && isDigit(s[i + 1]) && (i == 0 || !s[i - 1].let {
                it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.'
            })
            if (isDigit(c) || signed) {
                var j = if (c == '-') i + 1 else i
                while (j < s.length && isDigit(s[j])) j += 1
                var groups = 0
                var k = j
                while (k + 1 < s.length && isDot(s[k]) && isDigit(s[k + 1])) {
                    k += 1
                    while (k < s.length && isDigit(s[k])) k += 1
                    groups += 1
                }
                if (groups > 0) {
                    sb.append('#')
                    i = k
                } else {
                    sb.append(s, i, j)
                    i = j
                }
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    private fun redactUnsafe(input: String): String {
        val kept = if (input.length > MAX_INPUT) input.substring(0, MAX_INPUT) else input

        val q = maskQuoted(kept.replace("", "").replace("", ""))
        val urls = url.replace(q, "<url>")
        val emails = email.replace(urls, "<email>")
        val paths = path.replace(emails, "<path>")
        // Strip nested objects innermost first until nothing changes or the round limit is hit.
        var cur = paths
        repeat(OBJECT_ROUNDS) {
            val next = braceObject.replace(parenObject.replace(cur) { m ->
                m.groupValues[1] + ""
            }, "")
            if (next == cur) return@repeat
            cur = next
        }
        val unquoted = cur.replace("", "").replace("", "")
        val uuids = uuid.replace(unquoted, "#")
        val hashes = identityHash.replace(uuids, "@#")
        return maskDecimals(hex.replace(hashes, "#"))
    }
}
