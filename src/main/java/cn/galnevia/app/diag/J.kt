/*
 * Values are built as a tree of J nodes, and encode walks the tree with one shared StringBuilder.
 * Obj fields print in insertion order, and a repeated key keeps its first position with the last
 * value. The companion's quote escapes strings, and the two length helpers estimate the byte size
 * of encoded text without allocating.
 */
package cn.galnevia.app.diag

/**
 * 崩溃报告用的极简 JSON 值:对象保持插入顺序,[encode] 输出紧凑 JSON。
 * 与 kotlinx 的 JsonElement 分开,崩溃现场不依赖序列化库的初始化。
 */
sealed class J {
    abstract fun write(sb: StringBuilder)

    fun encode(): String = StringBuilder().also { write(it) }.toString()

    object Null : J() {
        override fun write(sb: StringBuilder) { sb.append("null") }
    }

    class Bool(val v: Boolean) : J() {
        override fun write(sb: StringBuilder) { sb.append(v) }
    }

    class Num(val v: Number) : J() {
        /**
         * Number.toString is appended as is, so a Double prints with a fraction, such as 1.0.
         */
        override fun write(sb: StringBuilder) { sb.append(v) }
    }

    class Str(val v: String) : J() {
        override fun write(sb: StringBuilder) { quote(v, sb) }
    }

    class Arr(val items: List<J>) : J() {
        override fun write(sb: StringBuilder) {
            sb.append('[')
            items.forEachIndexed { i, it -> if (i > 0) sb.append(','); it.write(sb) }
            sb.append(']')
        }
    }

    class Obj : J() {
        private val fields = LinkedHashMap<String, J>()

        /**
         * A null value is stored as J.Null, so the key still appears, with null.
         */
        fun put(k: String, v: J?): Obj { fields[k] = v ?: Null; return this }
        fun put(k: String, v: String?): Obj = put(k, v?.let(::Str))
        fun put(k: String, v: Boolean?): Obj = put(k, v?.let(::Bool))
        fun put(k: String, v: Int?): Obj = put(k, v?.let(::Num))
        fun put(k: String, v: Long?): Obj = put(k, v?.let(::Num))

        override fun write(sb: StringBuilder) {
            sb.append('{')
            var first = true
            for ((k, v) in fields) {
                if (!first) sb.append(',')
                first = false
                quote(k, sb); sb.append(':'); v.write(sb)
            }
            sb.append('}')
        }
    }

    companion object {
        private const val HEX = "0123456789abcdef"

        fun quote(s: String, sb: StringBuilder) {
            sb.append('"')
            for (c in s) {
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append("\\u00").append(HEX[c.code shr 4]).append(HEX[c.code and 15])
                    else -> sb.append(c)
                }
            }
            sb.append('"')
        }

        /** UTF-8 字节数(不分配数组);落单的代理按替换字符的 3 字节算。 */
        fun utf8Len(s: String): Int {
            var n = 0
            var i = 0
            while (i < s.length) {
                val c = s[i]
                // For example, "a" counts 1, "é" counts 2, "中" counts 3 and an emoji's surrogate
                // pair counts 4.
                n += when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    // The low surrogate is consumed too, so the pair is counted once.
                    Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1]) -> { i++; 4 }
                    else -> 3
                }
                i++
            }
            return n
        }

        /**
         * 服务端(Go 的 encoding/json)重新编码这段 JSON 后的字节数上限:
         * `<`、`>`、`&` 与 U+2028/U+2029 会被转成 6 字节的 \uXXXX,其余按 UTF-8 计。
         */
        fun goMarshalSizeUpperBound(s: String): Int {
            var extra = 0
            for (c in s) {
                when (c) {
                    '<', '>', '&' -> extra += 5
                    '\u2028', '\u2029' -> extra += 3
                }
            }
            return utf8Len(s) + extra
        }
    }
}
