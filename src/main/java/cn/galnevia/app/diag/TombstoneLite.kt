/*
 * parse makes one pass over the top-level fields, keeping the signal message as a sub-reader and
 * collecting every thread map entry; it then decodes the signal and picks the thread whose key
 * equals tid. Reader is a cursor over one shared byte array, and each sub-message gets its own
 * bounded Reader, so a field never reads past its length. Unknown fields are skipped by wire type,
 * and any bounds or wire-type failure throws IllegalArgumentException out of parse.
 */
package cn.galnevia.app.diag

/**
 * Android 12+ 原生崩溃的 tombstone(protobuf,见 AOSP 的 tombstone.proto)的精简解析:
 * 只取信号、abort 信息、原因、构建指纹与崩溃线程的栈,其余字段跳过。
 */
object TombstoneLite {

    class Frame(val relPc: Long, val functionName: String?, val fileName: String?, val buildId: String?)

    class Thread(val id: Int, val name: String?, val frames: List<Frame>)

    class Result(
        val buildFingerprint: String?,
        val tid: Int,
        val signalNumber: Int,
        val signalName: String?,
        val signalCode: Int,
        val signalCodeName: String?,
        val hasFaultAddress: Boolean,
        val faultAddress: Long,
        val abortMessage: String?,
        val causes: List<String>,
        val crashed: Thread?,
    )

    /** 读不通(不是 protobuf、截断)时抛 [IllegalArgumentException]。 */
    fun parse(bytes: ByteArray): Result {
        var fingerprint: String? = null
        var tid = 0
        var signal: Reader? = null
        var abort: String? = null
        val causes = ArrayList<String>()
        val threads = HashMap<Int, Thread>()
        val r = Reader(bytes, 0, bytes.size)
        /**
         * For a field that repeats, the last scalar value wins, while causes accumulate.
         */
        while (r.more()) {
            val (field, wire) = r.tag()
            when {
                field == 2 && wire == 2 -> fingerprint = r.string()
                // The varint is truncated to an Int.
                field == 6 && wire == 0 -> tid = r.varint().toInt()
                // The signal message is kept unread until the loop ends, and a second occurrence
                // replaces it.
                field == 10 && wire == 2 -> signal = r.sub()
                field == 14 && wire == 2 -> abort = r.string()
                field == 15 && wire == 2 -> r.sub().let { c ->
                    while (c.more()) {
                        val (f, w) = c.tag()
                        // Every field-1 string in each cause message is added, in order.
                        if (f == 1 && w == 2) causes += c.string() else c.skip(w)
                    }
                }
                field == 16 && wire == 2 -> r.sub().let { e ->
                    // A map entry: key 1 is the thread id, value 2 the thread.
                    var key = 0
                    var t: Thread? = null
                    while (e.more()) {
                        val (f, w) = e.tag()
                        when {
                            f == 1 && w == 0 -> key = e.varint().toInt()
                            f == 2 && w == 2 -> t = thread(e.sub())
                            else -> e.skip(w)
                        }
                    }
                    // Entries without a thread are dropped; key 0 falls back to the thread's own
                    // id, and a later entry with the same key replaces an earlier one.
                    t?.let { threads[if (key != 0) key else it.id] = it }
                }
                else -> r.skip(wire)
            }
        }
        /**
         * Without a signal message these keep 0, null and false.
         */
        var number = 0; var name: String? = null; var code = 0; var codeName: String? = null
        var hasFault = false; var fault = 0L
        signal?.let { s ->
            while (s.more()) {
                val (f, w) = s.tag()
                when {
                    f == 1 && w == 0 -> number = s.varint().toInt()
                    f == 2 && w == 2 -> name = s.string()
                    f == 3 && w == 0 -> code = s.varint().toInt()
                    f == 4 && w == 2 -> codeName = s.string()
                    // Any non-zero varint counts as true.
                    f == 8 && w == 0 -> hasFault = s.varint() != 0L
                    f == 9 && w == 0 -> fault = s.varint()
                    else -> s.skip(w)
                }
            }
        }
        /**
         * crashed is null when no thread was stored under tid, including when tid was never set.
         */
        return Result(fingerprint, tid, number, name, code, codeName, hasFault, fault, abort, causes, threads[tid])
    }

    private fun thread(r: Reader): Thread {
        var id = 0; var name: String? = null
        val frames = ArrayList<Frame>()
        while (r.more()) {
            val (f, w) = r.tag()
            when {
                f == 1 && w == 0 -> id = r.varint().toInt()
                f == 2 && w == 2 -> name = r.string()
                // Frames keep the order they have in the message.
                f == 4 && w == 2 -> frames += frame(r.sub())
                else -> r.skip(w)
            }
        }
        return Thread(id, name, frames)
    }

    private fun frame(r: Reader): Frame {
        var relPc = 0L; var fn: String? = null; var file: String? = null; var build: String? = null
        while (r.more()) {
            val (f, w) = r.tag()
            when {
                f == 1 && w == 0 -> relPc = r.varint()
                f == 4 && w == 2 -> fn = r.string()
                f == 6 && w == 2 -> file = r.string()
                f == 8 && w == 2 -> build = r.string()
                else -> r.skip(w)
            }
        }
        return Frame(relPc, fn, file, build)
    }

    /** protobuf wire reader over bytes[pos, end). */
    private class Reader(private val b: ByteArray, private var pos: Int, private val end: Int) {
        fun more() = pos < end

        /**
         * The low three bits are the wire type and the rest is the field number; byte 0x12 (18)
         * gives field 2, wire 2.
         */
        fun tag(): Pair<Int, Int> { val t = varint(); return (t ushr 3).toInt() to (t and 7).toInt() }

        /**
         * Each byte carries seven bits, least significant group first, with the high bit set on
         * all but the last byte; 0xAC 0x02 gives 44 + (2 shl 7) = 300. The shift check allows at
         * most ten bytes.
         */
        fun varint(): Long {
            var shift = 0; var out = 0L
            while (true) {
                require(pos < end && shift < 64) { "truncated varint" }
                // The byte is sign-extended here, but the masks only look at its low eight bits.
                val x = b[pos++].toInt()
                out = out or ((x and 0x7f).toLong() shl shift)
                if (x and 0x80 == 0) return out
                shift += 7
            }
        }

        fun bytes(): Pair<Int, Int> {
            val n = varint()
            // A negative length (a varint with its top bit set) or a length beyond the current end
            // is rejected, which also keeps n within Int range.
            require(n >= 0 && n <= end - pos) { "truncated field" }
            val start = pos; pos += n.toInt()
            return start to n.toInt()
        }

        /**
         * Malformed UTF-8 does not throw here; the decoder substitutes replacement characters.
         */
        fun string(): String { val (s, n) = bytes(); return String(b, s, n, Charsets.UTF_8) }

        /**
         * The child shares the array and ends at the field's end; the parent's cursor has already
         * moved past the field.
         */
        fun sub(): Reader { val (s, n) = bytes(); return Reader(b, s, s + n) }

        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                1 -> { require(end - pos >= 8) { "truncated" }; pos += 8 }
                2 -> bytes()
                // Any wire type other than 0, 1, 2 and 5 throws, groups included.
                5 -> { require(end - pos >= 4) { "truncated" }; pos += 4 }
                else -> throw IllegalArgumentException("wire type $wire")
            }
        }
    }
}
