package cn.galnevia.app.diag

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Builds crash reports with deterministic per-kind truncation into a fixed byte
 * budget.
 *
 * Each kind has an irreducible core (kind, time, device, process, up to
 * [MAX_FRAMES] frames, cause/signal line) and an optional `detail` block. The
 * frame count is halved until the serialized report fits; if even the core
 * exceeds the budget it still ships — the core is bounded by [MAX_FRAMES] plus
 * scalars. ANR is the one kind whose detail degrades to more-truncated raw text
 * rather than structure.
 */
object CrashReport {
    const val MAX_FRAMES = 32
    const val MAX_BYTES = 65536

    /** Serialized-report budget, below [MAX_BYTES]. */
    const val BUDGET_BYTES = 60 * 1024

    // ── Shared envelope inputs ───────────────────────────────────────────────

    data class Env(
        val appVersion: String,
        val appBuild: String,
        val os: String,
        val model: String,
    )

    // ── Frames ───────────────────────────────────────────────────────────────

    sealed interface Frame {
        fun toJ(): J
    }

    data class JavaFrame(
        val c: String,
        val m: String,
        val f: String?,
        val l: Int?,
    ) : Frame {
        override fun toJ(): J = J.Obj().apply {
            put("c", CrashSanitize.frameField(c))
            put("m", CrashSanitize.frameField(m))
            if (f != null) put("f", CrashSanitize.frameField(f))
            // Negative line numbers mean unknown or native in StackTraceElement, and they are
            // omitted.
            if (l != null && l >= 0) put("l", l)
        }
    }

    data class NativeFrame(
        val b: String,
        val o: Long,
        val u: String?,
        val fn: String?,
    ) : Frame {
        override fun toJ(): J = J.Obj().apply {
            // Basename only; the on-device path is dropped.
            put("b", CrashSanitize.frameField(b.substringAfterLast('/')))
            // The offset is always written, even 0. The build id and function are omitted when
            // empty.
            put("o", o)
            if (!u.isNullOrEmpty()) put("u", CrashSanitize.frameField(u))
            if (!fn.isNullOrEmpty()) put("fn", CrashSanitize.frameField(fn))
        }
    }

    /** Bound a Java throwable's frame walk to at most [cap] frames. */
    fun javaFrames(trace: Array<StackTraceElement>, cap: Int = MAX_FRAMES): List<JavaFrame> =
        trace.asSequence().take(cap)
            .map { JavaFrame(it.className, it.methodName, it.fileName, it.lineNumber.takeIf { n -> n >= 0 }) }
            .toList()

    // ── Shared scaffolding ───────────────────────────────────────────────────

    fun framesJ(frames: List<Frame>, cap: Int): J.Arr =
        J.Arr(frames.take(cap).map { it.toJ() })

    fun iso(ms: Long): String =
        Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    /**
     * Build the envelope around a per-kind [detail], shrinking the frame
     * count until it fits the budget.
     */
    fun assemble(
        reportId: String,
        kind: String,
        occurredAtMs: Long,
        env: Env,
        process: String,
        title: String,
        message: String?,
        frames: List<Frame>,
        detail: (frameCap: Int) -> J.Obj,
    ): String {
        fun build(frameCap: Int): String = J.Obj().apply {
            put("reportId", reportId)
            put("kind", kind)
            put("occurredAt", iso(occurredAtMs))
            put("app", J.Obj().apply {
                put("version", CrashSanitize.short(env.appVersion))
                put("build", CrashSanitize.short(env.appBuild))
            })
            put("os", CrashSanitize.short(env.os))
            put("model", CrashSanitize.short(env.model))
            put("process", process)
            // Control characters are stripped first. A title left empty falls back to the kind and
            // is capped at 120.
            put("title", CrashSanitize.truncate(CrashSanitize.stripControls(title).ifEmpty { kind }, CrashSanitize.TITLE_MAX))
            put("message", message)
            put("frames", framesJ(frames, frameCap))
            put("detail", detail(frameCap))
        }.encode()

        return fit(::build)
    }

    /**
     * Calls [make] with a frame cap starting at [MAX_FRAMES], halving it until the
     * result fits [BUDGET_BYTES]; at a cap of 0 the result is returned regardless.
     */
    fun fit(make: (Int) -> String): String {
        var cap = MAX_FRAMES
        while (true) {
            val body = make(cap)
            // The size is checked with J.goMarshalSizeUpperBound rather than the string length. At
            // a cap of 0 the body ships even when it is over budget, so the loop always ends.
            if (J.goMarshalSizeUpperBound(body) <= BUDGET_BYTES || cap == 0) return body
            // The caps run 32, 16, 8, 4, 2, 0, so there are at most six builds. A cap of 2 drops
            // straight to 0 rather than to 1.
            cap = if (cap > 2) cap / 2 else 0
        }
    }

    // ── Java / Kotlin crash ──────────────────────────────────────────────────

    fun java(
        reportId: String,
        occurredAtMs: Long,
        env: Env,
        process: String,
        threadName: String,
        e: Throwable,
        foreground: Boolean,
        screen: String,
    ): String {
        val chain = ArrayList<Throwable>()
        var cur: Throwable? = e
        // The walk stops at 32 throwables or at the first one already seen, so a self-referencing
        // cause chain cannot loop. It always holds at least `e`.
        while (cur != null && chain.size < 32 && !chain.contains(cur)) {
            chain += cur; cur = cur.cause
        }
        // If the walk was cut short, "root" is the last throwable collected, not necessarily the
        // deepest cause.
        val root = chain.last()
        // Chains longer than four keep the first three plus the root. Six entries keep indices 0,
        // 1, 2 and 5.
        val causes = if (chain.size > 4) chain.take(3) + root else chain
        val type = root.javaClass.name

        return assemble(
            reportId = reportId,
            kind = "crash",
            occurredAtMs = occurredAtMs,
            env = env,
            process = process,
            title = type,
            message = CrashSanitize.exceptionMessage(type, root.message),
            frames = javaFrames(root.stackTrace),
        ) { cap ->
            J.Obj().apply {
                // The thread name is capped at 64 and becomes an empty string when sanitizing
                // yields null.
                put("thread", CrashSanitize.text(threadName, 64) ?: "")
                put("foreground", foreground)
                put("screen", screen)
                put("causes", J.Arr(causes.map { cause ->
                    val t = cause.javaClass.name
                    J.Obj().apply {
                        put("cls", CrashSanitize.frameField(t))
                        put("msg", CrashSanitize.exceptionMessage(t, cause.message))
                        // Each cause's frames shrink with the same cap as the core frames, so
                        // cause detail also converges.
                        put("frames", framesJ(javaFrames(cause.stackTrace), cap))
                    }
                }))
                // An explicit null keeps the `exitInfo` key present for this kind.
                put("exitInfo", J.Null)
            }
        }
    }

    // ── Native crash ─────────────────────────────────────────────────────────

    /**
     * Only the crashed thread's frames are kept. Even with no parseable
     * tombstone the signal line still ships, named from [statusSignal].
     */
    fun native(
        reportId: String,
        occurredAtMs: Long,
        env: Env,
        process: String,
        ts: TombstoneLite.Result?,
        statusSignal: Int,
        exitInfo: J.Obj,
    ): String {
        val crashed = ts?.crashed
        // A blank or missing tombstone name falls back to the exit-status signal number, so the
        // title is never empty.
        val signalName = ts?.signalName?.takeUnless { it.isBlank() } ?: signalName(statusSignal)
        val frames: List<Frame> = crashed?.frames.orEmpty().map {
            NativeFrame(it.fileName ?: "?", it.relPc, it.buildId, it.functionName)
        }

        return assemble(
            reportId = reportId,
            kind = "native",
            occurredAtMs = occurredAtMs,
            env = env,
            process = process,
            title = signalName,
            message = CrashSanitize.text(ts?.abortMessage),
            frames = frames,
        ) {
            J.Obj().apply {
                // With no tombstone, the detail holds only `exitInfo`. This detail ignores the
                // cap, so only the core frames shrink.
                if (ts != null) {
                    put("signal", J.Obj().apply {
                        put("number", ts.signalNumber)
                        put("name", CrashSanitize.short(ts.signalName ?: ""))
                        put("code", ts.signalCode)
                        put("codeName", CrashSanitize.short(ts.signalCodeName ?: ""))
                        put("faultAddress",
                            if (ts.hasFaultAddress) "0x" + java.lang.Long.toHexString(ts.faultAddress) else null)
                    })
                    put("abortMessage", CrashSanitize.text(ts.abortMessage))
                    put("causes", J.Arr(ts.causes.mapNotNull { cause -> CrashSanitize.text(cause, 200)?.let { J.Str(it) } }))
                    put("buildFingerprint", CrashSanitize.short(ts.buildFingerprint ?: "", 200))
                    put("crashedTid", ts.tid)
                    put("threadName", CrashSanitize.text(crashed?.name, 64) ?: "")
                }
                put("exitInfo", exitInfo)
            }
        }
    }

    // ── ANR ──────────────────────────────────────────────────────────────────

    /**
     * Structured main-thread frames are the core; the raw trace rides as
     * `detail.anrTrace`.
     */
    fun anr(
        reportId: String,
        occurredAtMs: Long,
        env: Env,
        process: String,
        rawTrace: String?,
        description: String?,
        exitInfo: J.Obj,
    ): String {
        val parsed = rawTrace?.let { CrashSanitize.anr(it) }
        val frames: List<Frame> = parsed?.mainFrames.orEmpty().map {
            JavaFrame(it.c, it.m, it.f, it.l)
        }

        return assemble(
            reportId = reportId,
            kind = "anr",
            occurredAtMs = occurredAtMs,
            env = env,
            process = process,
            title = "ANR",
            message = CrashSanitize.text(description, CrashSanitize.EXIT_DESC_MAX),
            frames = frames,
        ) { cap ->
            J.Obj().apply {
                put("exitInfo", exitInfo)
                // Shrink the raw trace alongside the frames so the report still
                // converges; at 16 or more frames it ships whole.
                if (parsed != null) put("anrTrace", if (cap >= 16) parsed.text else CrashSanitize.truncateUtf8(parsed.text, 49152 / if (cap >= 4) 2 else 8))
            }
        }
    }

    // ── Envelope plus a fixed detail only ────────────────────────────────────

    fun exitOnly(
        reportId: String,
        kind: String,
        occurredAtMs: Long,
        env: Env,
        process: String,
        title: String,
        detail: J.Obj,
    ): String = assemble(reportId, kind, occurredAtMs, env, process, title, null, emptyList()) {
        // This detail is fixed regardless of cap. If it alone exceeds the budget, fit builds all
        // six times and ships it oversized.
        detail
    }

    fun signalName(n: Int): String = when (n) {
        4 -> "SIGILL"
        5 -> "SIGTRAP"
        6 -> "SIGABRT"
        7 -> "SIGBUS"
        8 -> "SIGFPE"
        9 -> "SIGKILL"
        11 -> "SIGSEGV"
        13 -> "SIGPIPE"
        15 -> "SIGTERM"
        31 -> "SIGSYS"
        else -> "SIG$n"
    }
}
