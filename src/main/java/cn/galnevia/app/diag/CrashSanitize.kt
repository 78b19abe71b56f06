package cn.galnevia.app.diag

/**
 * crash body / diagnostics の中身(msg / frame field / ANR 抜粋)の容量と中身衛生を司る、
 * キーに依らない **値ベースのサニタイズ層**。
 * 秘匿値のマスクは [CrashMessageRedact] が行う(この層は容量と衛生のみ)。
 */
object CrashSanitize {

    // ---- 容量上限 ----
    const val JSON_DECODE_PLACEHOLDER = "<json decode error>"
    private const val JSON_INPUT_MARK = "JSON input:"
    const val TITLE_MAX = 120
    const val MESSAGE_MAX = 300
    const val EXIT_DESC_MAX = 200
    const val FRAME_FIELD_MAX = 200 // java className / methodName / fileName
    const val SHORT_MAX = 64
    const val ANR_MAX_BYTES = 48 * 1024 // ANR 抜粋の総 UTF-8 byte cap

    /**
     * Also matches fullwidth digits.
     */
    private val digitRun = Regex("[0-9\uFF10-\uFF19]{5,}")

    // install 絶対パス(Android: /data/app, /mnt/expand/<…>/app / iOS sandbox: /var/containers, /var/mobile。
    // /private 付きの形も含む)を単一 alternation で `<app>` に置換する。
    private const val SEG = "[A-Za-z0-9._~=+-]+"
    private val installPath = Regex(
        "(?:/mnt/expand/$SEG/app|/data/app)/(?:~~$SEG/)?$SEG" +
            "|(?:/private)?/var/containers/Bundle/Application/$SEG" +
            "|(?:/private)?/var/mobile/Containers/(?:Data/Application|Shared/AppGroup)/$SEG",
    )

    /** install 絶対パス → `<app>`。 */
    fun maskInstallPaths(value: String): String =
        value.replace(installPath, "<app>")

    private fun isCc(c: Char): Boolean =
        c < ' ' || c == '\u007F' || c in '\u0080'..'\u009F'

    private fun stripDrop(keepNlTab: Boolean, c: Char): Boolean =
        isCc(c) && (!keepNlTab || (c != '\n' && c != '\t'))

    /** 制御文字(C0 / DEL / C1)を除去する。keepNlTab なら改行とタブは残す。 */
    fun stripControls(value: String, keepNlTab: Boolean = false): String =
        value.filterNot { stripDrop(keepNlTab, it) }

    /** 5 桁以上の数字列を `#`、URL を `<url>` にマスクする。 */
    private fun maskDigitsAndUrls(value: String): String =
        value.replace(digitRun, "#").replace(url, "<url>")

    /** code point 数が max を超えたら末尾を省略記号に切る。 */
    fun truncate(value: String, max: Int): String {
        if (value.codePointCount(0, value.length) <= max) return value
        if (max <= 0) return ""
        // Keeps max-1 code points plus the ellipsis, so the result is exactly max. "abcdef" with
        // max 4 gives "abc…".
        return value.substring(0, value.offsetByCodePoints(0, max - 1)) + "\u2026"
    }

    /** 例外クラス FQN → simple name。 */
    private fun simpleName(cls: String): String = cls.substringAfterLast('.').trim()

    /**
     * message の衛生化 + 容量。`exceptionClass != null && simpleName == "JsonDecodingException"` は **全身置換**
     * ([JSON_DECODE_PLACEHOLDER])。それ以外は control 去除 + JSON-input テール以降切断 + mask + truncate。
     */
    fun message(value: String, exceptionClass: String? = null, max: Int = MESSAGE_MAX): String {
        if (exceptionClass != null && simpleName(exceptionClass) == "JsonDecodingException") {
            return JSON_DECODE_PLACEHOLDER
        }
        var s = stripControls(value, keepNlTab = false)
        val i = s.indexOf(JSON_INPUT_MARK)
        // Spaces, including ideographic spaces, are trimmed before the ellipsis is added.
        if (i >= 0) s = s.substring(0, i).trimEnd(' ', '\u3000') // JSON-input テール以降切断
        // Install paths must be masked before digits. Turning a 5+ digit run into `#` first would
        // break the SEG match partway through a path.
        s = maskDigitsAndUrls(maskInstallPaths(s))
        if (i >= 0) s += "\u2026" // JSON 切断は常に省略記号付き
        return truncate(s, max)
    }

    /** detail / 診断テキスト衛生化(control 去除(改行/タブ保持) + mask、max 指定時のみ truncate)。 */
    fun detail(value: String, max: Int? = null): String {
        val s = maskDigitsAndUrls(maskInstallPaths(stripControls(value, keepNlTab = true)))
        return if (max == null) s else truncate(s, max)
    }

    /** [message] の null 許容版: null 入力 → null、正規化で空になれば null。 */
    fun text(value: String?, max: Int = MESSAGE_MAX): String? {
        if (value == null) return null
        val s = message(value, exceptionClass = null, max = max)
        return s.ifEmpty { null }
    }

    /**
     * 例外 message の衛生化。JsonDecodingException 以外は先に [CrashMessageRedact] で秘匿値をマスクしてから
     * [message] に通す。結果が空なら null。
     */
    fun exceptionMessage(className: String, msg: String?): String? {
        if (msg == null) return null
        // Redact is skipped here because message returns the placeholder for this class anyway.
        val redacted = if (simpleName(className) == "JsonDecodingException") msg
        else CrashMessageRedact.redact(msg)
        val m = message(redacted, className)
        return m.ifEmpty { null }
    }

    /** short field。制御文字除去 + trim + 長さ上限。 */
    fun short(value: String, max: Int = SHORT_MAX): String =
        truncate(stripControls(value, keepNlTab = false).trim(), max)

    /** frame field(className/methodName/fileName)。制御文字除去 + 長さ上限。 */
    fun frameField(value: String): String =
        truncate(stripControls(value, keepNlTab = false), FRAME_FIELD_MAX)

    /** parse した 1 フレーム(c: クラス名, m: メソッド名, f: ファイル名, l: 行番号)。 */
    data class JavaFrame(
        val c: String,
        val m: String,
        val f: String?,
        val l: Int?,
    )

    class Anr(
        /** サニタイズ済みの ANR 抜粋 text。 */
        val text: String,
        /** parse 済み main thread frame。 */
        val mainFrames: List<JavaFrame>,
    )

    /**
     * ANR トレースの抜粋: `----- pid` ヘッダの一部、main スレッドのスタック、他スレッドの名前行(最多 8)。
     * UTF-8 で [ANR_MAX_BYTES] を超える場合は main frame を減らし(64 超は半分、以下は 8 ずつ)、
     * なお超えれば先頭側を残して切る。
     */
    fun anr(raw: String, maxFrames: Int = 32): Anr {
        val lines = raw.replace("\r\n", "\n").split('\n')
        val header = ArrayList<String>()
        val mainFrames = ArrayList<String>()
        val others = ArrayList<String>() // 他スレッドのスレッド名行
        // header: `----- pid` 行と、それに続く HEADER_KEEP で始まる行のみ保持
        val pidIdx = lines.indexOfFirst { it.startsWith("----- pid") }
        if (pidIdx >= 0) {
            header += lines[pidIdx]
            for (i in (pidIdx + 1) until lines.size) {
                val t = lines[i]
                if (t.isBlank() || t.startsWith("DALVIK THREADS") || t.startsWith("\"")) break
                if (HEADER_KEEP.any { t.startsWith(it) }) header += t
            }
        }
        // スレッド名行(`"` 始まり)を走査: 最初の "main" はその後の空行までを main スタックとして取る
        var t = 0
        while (t < lines.size) {
            val line = lines[t]
            if (line.startsWith("\"")) {
                if (line.startsWith("\"main\"") && mainFrames.isEmpty()) {
                    // The block includes the `"main"` name line itself. t is left on the blank
                    // line, and continue skips t++, so the outer loop re-reads that line. A later
                    // `"main"` line goes to others.
                    while (t < lines.size && lines[t].isNotBlank()) { mainFrames += lines[t]; t++ }
                    continue
                }
                if (others.size < 8) others += line
            }
            t++
        }
        // Parsed from every main line, independent of the byte trimming below. The name line does
        // not match atLine and is dropped.
        val frames = mainFrames.asSequence().mapNotNull { parseAtLine(it) }
            .take(maxFrames).toList()
        // 合計バイト超のみ main frame を減らして詰める
        var kept = mainFrames.size
        var out = anrAssemble(header, mainFrames, others, kept)
        while (J.utf8Len(out) > ANR_MAX_BYTES && kept > 0) {
            // Shrink schedule, e.g. 200 → 100 → 50 → 42 → 34 … → 2 → 0. The kept > 0 guard ends
            // the loop once no frames remain.
            kept = if (kept > 64) kept / 2 else (kept - 8).coerceAtLeast(0)
            out = anrAssemble(header, mainFrames, others, kept)
        }
        // なお超えれば先頭側を残して byte 上限で切る
        val text = if (J.utf8Len(out) > ANR_MAX_BYTES) {
            truncateUtf8(out, ANR_MAX_BYTES)
        } else out
        return Anr(text = text, mainFrames = frames)
    }

    /** header 行 + 先頭 [kept] 行の main スタック + 切断マーカ + 他スレッド名行を連結し、[detail] で衛生化した text。 */
    private fun anrAssemble(header: List<String>, mainFrames: List<String>, others: List<String>, kept: Int): String {
        val out = StringBuilder()
        for (h in header) out.append(h).append('\n')
        if (header.isNotEmpty()) out.append('\n')
        for (f in mainFrames.take(kept)) out.append(f).append('\n')
        // The marker appears only when some, but not all, frames are kept. With kept = 0 no frame
        // and no marker are written.
        if (kept in 1 until mainFrames.size) out.append("  \u2026\n")
        if (mainFrames.isNotEmpty()) out.append('\n')
        for (s in others) out.append(s).append('\n')
        // Bytes are measured on the masked text, because masking can change the length.
        return detail(out.toString().trimEnd(), null)
    }

    private val url = Regex("(?i)https?://[^ \u3000\n\t]*")
    private val HEADER_KEEP = listOf("Cmd line:", "Build fingerprint:", "ABI:", "Build type:")
    /**
     * The greedy class group ends at the last dot before "(". "at a.b.C.run(C.kt:12)" gives c
     * "a.b.C", m "run", loc "C.kt:12".
     */
    private val atLine = Regex("^\\s*at (.+)\\.([^.(]+)\\((.*)\\)\\s*$")

    /** `at com.pkg.Cls.method(File.kt:12)` 形式の 1 行を [JavaFrame] へ。一致しなければ null。 */
    fun parseAtLine(line: String): JavaFrame? {
        val m = atLine.find(line) ?: return null
        val cls = m.groupValues[1]
        val method = m.groupValues[2]
        val loc = m.groupValues[3]
        // 末尾 :[0-9]+ なら line 抽出
        val colon = loc.lastIndexOf(':')
        // colon > 0 means a leading colon is never read as a line separator.
        val tail = if (colon > 0) loc.substring(colon + 1) else ""
        // A non-numeric tail such as "Native Method" stays the file with a null line. An
        // overflowing digit tail still splits off, but its line is null.
        val lineNum = if (tail.isNotEmpty() && tail.all { it in '0'..'9' }) loc.substring(0, colon) to tail.toIntOrNull()
        else loc to null
        val file = lineNum.first
        return JavaFrame(
            frameField(cls), frameField(method),
            if (file.isEmpty()) null else frameField(file), lineNum.second,
        )
    }

    /** UTF-8 で [maxBytes] 以下になるよう先頭側を残して切る(surrogate pair を分断しない)。 */
    fun truncateUtf8(value: String, maxBytes: Int): String {
        var bytes = 0
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // UTF-8 width per char: a valid surrogate pair counts 4, below 0x80 counts 1, below
            // 0x800 counts 2, anything else (lone surrogates too) counts 3. For "aé€" that is
            // 1+2+3 = 6.
            val cp = if (Character.isHighSurrogate(c) && i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) 4 else if (c.code < 0x80) 1 else if (c.code < 0x800) 2 else 3
            // Stop before the first char that would overflow, so the result never exceeds maxBytes
            // and never splits a pair.
            if (bytes + cp > maxBytes) break
            bytes += cp
            i += if (cp == 4) 2 else 1
        }
        return value.substring(0, i)
    }
}
