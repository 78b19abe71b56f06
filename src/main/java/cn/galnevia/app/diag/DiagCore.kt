package cn.galnevia.app.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Platform-free diagnostics decision logic: the event ledger (`record` merge/trim/cap), account
 * grouping, the wire payload, batching and the upload state machine. It holds no Android types,
 * so it can be exercised by a plain JVM unit test.
 *
 * All caps/rules come from [DiagRules]; [DiagBreak] flags switch individual behaviours.
 */
object DiagCore {

    // ---------------------------------------------------------------- time helpers

    /** Minute bucket of an epoch-millis timestamp. */
    fun minute(t: Long): Long = Math.floorDiv(t, 60_000L)

    /** Calendar-day key ("yyyy-MM-dd", default time zone). It drives only the local per-stage
     * counter's reset, never the wire. */
    fun dayKey(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(t))

    // ---------------------------------------------------------------- mistake ledger (store)

    /**
     * Builds a new event: the reason is normalized for the stage, duration and count are clamped,
     * and a request id is kept only on failures.
     */
    fun make(
        stage: DiagStage, reason: DiagReason?, durMs: Int?, rid: DiagRequestID?,
        at: Long, screen: String, account: String, count: Int = 1,
    ): DiagEventRecord {
        // Normalize per stage; a null reason means success.
        val normalizedReason = reason?.let { r -> if (stage.accepts(r)) r else DiagReason.UNKNOWN }
        // `ok` is taken from the raw reason, not the normalized one, so a rejected reason still
        // counts as a failure and is sent as UNKNOWN. The 86_400_000 ceiling is one day in
        // milliseconds.
        return DiagEventRecord(
            id = UUID.randomUUID().toString().lowercase(Locale.ROOT),
            at = at, stage = stage.wire, ok = reason == null,
            reason = normalizedReason?.wire ?: "",
            durMs = durMs?.coerceIn(0, 86_400_000),
            screen = screen, count = count.coerceIn(1, 1_000),
            rid = if (reason != null) rid?.value ?: "" else "",
            account = account, sent = false,
        )
    }

    /**
     * A failure record backdated to `min(occurredAtMs, now)`, so it never lies in the future.
     */
    fun lateRecord(
        stage: DiagStage, reason: DiagReason, occurredAtMs: Long,
        account: String, screen: String, now: Long,
    ): DiagEventRecord {
        // An occurredAtMs later than now is clamped to now.
        val at = kotlin.math.min(occurredAtMs, now)
        return make(stage, reason, null, null, at, screen, account)
    }

    fun record(e: DiagEventRecord, l: DiagLedger, now: Long, rules: DiagRules): RecordOutcome {
        // Pruning runs first so an expired row can neither absorb a new event nor count toward the
        // caps.
        prune(l, now, rules)
        // 1) merge in place, preserving order.
        if (!rules.broken.contains(DiagBreak.NO_MERGE)) {
            // The newest matching row absorbs the event. Its id, at and rid are kept, and the
            // matching recent row gets the same count so the feedback view agrees.
            val idx = l.events.indexOfLast { mergeable(it, e, rules) }
            if (idx >= 0) {
                val merged = l.events[idx].count + e.count
                l.events[idx] = l.events[idx].copy(count = merged) // keeps id, at and rid
                val targetId = l.events[idx].id
                val rIdx = l.recent.indexOfLast { it.id == targetId }
                if (rIdx >= 0) l.recent[rIdx] = l.recent[rIdx].copy(count = merged)
                return RecordOutcome.MERGED
            }
        }
        // 2) per-stage daily cap against the local counter, reset on a new day.
        val today = dayKey(now)
        // dayKey uses the default time zone, so the budget resets at local midnight.
        if (l.day != today) { l.day = today; l.dayRows = HashMap() }
        val stageBudget = rules.perStageDaily + (if (rules.broken.contains(DiagBreak.STAGE_CAP_201)) 1 else 0)
        // Merges return before this point, so they never spend the stage budget. With
        // perStageDaily 200, the 201st new row of a stage on the same day is dropped.
        if ((l.dayRows[e.stage] ?: 0) >= stageBudget) return RecordOutcome.DROPPED_STAGE_CAP
        l.dayRows[e.stage] = (l.dayRows[e.stage] ?: 0) + 1

        // 3) append + feedback + caps. Failure feedback rows keep their detail; success rows are
        //    slim.
        l.events.add(e)
        l.recent.add(
            if (!e.ok && !rules.broken.contains(DiagBreak.FEEDBACK_SLIM_RECENT))
                DiagRecentRow(e.id, e.at, e.stage, false, e.reason, e.count, 0,
                    durMs = e.durMs, screen = e.screen, rid = e.rid, account = e.account)
            else
                DiagRecentRow(e.id, e.at, e.stage, e.ok, e.reason, e.count, 0))
        // The oldest feedback rows are dropped from the front.
        while (l.recent.size > rules.recentMax) l.recent.removeAt(0)
        val cap = rules.maxEvents + (if (rules.broken.contains(DiagBreak.CAP_501)) 1 else 0)
        if (l.events.size > cap) {
            // Sorting by `at` reorders the ledger, so insertion order is lost once the cap is hit.
            // With cap 500 and 501 rows, the single oldest row is dropped and its recent row is
            // marked state 3.
            l.events.sortBy { it.at }
            val toDrop = l.events.take(l.events.size - cap).map { it.id }.toSet()
            l.events.removeAll { it.id in toDrop }
            mark(l, toDrop, 3)
        }
        return RecordOutcome.ADDED
    }

    /**
     * A row that carries a duration never merges. Rows merge only within the same minute bucket,
     * so events at 59_999 and 60_000 ms stay separate.
     */
    fun mergeable(a: DiagEventRecord, b: DiagEventRecord, rules: DiagRules): Boolean =
        !a.sent &&                      // a sent row is never merged into
        a.durMs == null && b.durMs == null &&
        a.count + b.count <= rules.maxCount &&
        minute(a.at) == minute(b.at) && a.account == b.account &&
        a.stage == b.stage && a.ok == b.ok && a.reason == b.reason &&
        a.screen == b.screen

    fun prune(l: DiagLedger, now: Long, rules: DiagRules) {
        if (rules.broken.contains(DiagBreak.NO_AGE_PRUNE)) return
        val cutoff = now - rules.maxAgeMs
        // The comparison is strict, so a row exactly maxAgeMs old survives.
        val dropped = l.events.filter { it.at < cutoff }.map { it.id }.toSet()
        if (dropped.isNotEmpty()) {
            l.events.removeAll { it.id in dropped }
            mark(l, dropped, 3)
        }
    }

    fun mark(l: DiagLedger, ids: Set<String>, state: Int) {
        // Ids that have no recent row are ignored.
        for (i in l.recent.indices) if (l.recent[i].id in ids) l.recent[i] = l.recent[i].copy(state = state)
    }

    // ---------------------------------------------------------------- grouping + wire contract

    class Groups(val authed: List<DiagEventRecord>, val anon: List<DiagEventRecord>)

    /** Splits events into those of the current account and the rest; without an account
     * everything is anonymous. */
    fun groups(events: List<DiagEventRecord>, currentAccount: String?, rules: DiagRules): Groups {
        var evs = events
        if (rules.broken.contains(DiagBreak.DROP_OK)) evs = evs.filter { !it.ok }
        val acct = currentAccount.orEmpty()
        /**
         * Without a current account, rows that carry an account are treated as anonymous too.
         */
        if (acct.isEmpty()) return Groups(emptyList(), evs)
        if (rules.broken.contains(DiagBreak.GROUP_BY_CURRENT)) return Groups(evs, emptyList())
        return Groups(evs.filter { it.account == acct }, evs.filter { it.account != acct })
    }

    /** Top-level keys of the upload body. */
    val topKeys: Set<String> = setOf("os", "model", "platform", "build", "events")

    /** Keys a wire event may carry. */
    val eventKeys: Set<String> = setOf("id", "occurredAt", "stage", "result",
        "reason", "durMs", "screen", "count", "rid")

    private fun iso(t: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(t))
    }

    /**
     * Wire payload for a stored row. `reason` and `rid` ride only on failures; `durMs`, `screen`
     * and `count` only when set. The local `account` is never sent unless [DiagBreak.LEAK_ACCOUNT]
     * is set.
     */
    fun wireEvent(e: DiagEventRecord, rules: DiagRules): JsonObject = buildJsonObject {
        put("id", e.id)
        put("occurredAt", iso(e.at))
        put("stage", e.stage)
        put("result", if (e.ok) "ok" else "fail")
        if (!e.ok) put("reason", e.reason.ifEmpty { DiagReason.UNKNOWN.wire }) // an empty reason is sent as UNKNOWN
        e.durMs?.let { put("durMs", it) }
        if (e.screen.isNotEmpty()) put("screen", e.screen)
        // A count of 1 is left out of the wire event.
        if (e.count > 1) put("count", e.count)
        if (!e.ok && e.rid.isNotEmpty()) put("rid", e.rid)
        if (rules.broken.contains(DiagBreak.LEAK_ACCOUNT)) put("account", e.account)
    }

    /** Body over an already-grouped list (pass an empty list to measure batch overhead). */
    fun body(events: List<DiagEventRecord>, meta: Meta, rules: DiagRules): String =
        buildJsonObject {
            put("os", meta.os)
            put("model", meta.model)
            put("platform", "android")
            put("build", meta.build)
            putJsonArray("events") { for (e in events) add(wireEvent(e, rules)) }
        }.toString()

    /**
     * Batch limits are measured in UTF-8 bytes, not characters.
     */
    private fun size(s: String): Int = s.toByteArray(Charsets.UTF_8).size

    /** Deterministic size/count batcher. */
    fun batches(events: List<DiagEventRecord>, meta: Meta, rules: DiagRules): List<List<DiagEventRecord>> {
        val envelope = size(body(emptyList(), meta, rules))
        val out = ArrayList<List<DiagEventRecord>>()
        var cur = ArrayList<DiagEventRecord>()
        var curBytes = envelope
        for (e in events) {
            val eb = size(wireEvent(e, rules).toString())
            val overBytes = !rules.broken.contains(DiagBreak.IGNORE_BYTES) &&
                curBytes + eb + (if (cur.isNotEmpty()) 1 else 0) > rules.batchBytes
            // A batch is closed only when it already holds something. An event larger than
            // batchBytes on its own therefore still goes out, alone, in its own batch.
            if ((cur.size >= rules.batchMax || overBytes) && cur.isNotEmpty()) {
                out.add(cur)
                cur = ArrayList()
                curBytes = envelope
            }
            curBytes += eb + (if (cur.isNotEmpty()) 1 else 0)
            cur.add(e)
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    // ---------------------------------------------------------------- disposition

    sealed class SendResult {
        object Transport : SendResult()
        data class Status(val code: Int) : SendResult()
    }

    enum class Disposition { DELETE, RETRY, RESEND_ANON }

    fun disposition(r: SendResult, authed: Boolean, rules: DiagRules): Disposition {
        val d = when (r) {
            is SendResult.Transport -> Disposition.RETRY
            is SendResult.Status -> when (r.code) {
                in 200..299 -> Disposition.DELETE
                401 -> if (authed && !rules.broken.contains(DiagBreak.DELETE_401)) Disposition.RESEND_ANON else Disposition.DELETE
                400, 403, 413, 422 -> if (rules.broken.contains(DiagBreak.RETRY_4XX)) Disposition.RETRY else Disposition.DELETE
                else -> Disposition.RETRY
            }
        }
        return if (d == Disposition.RETRY && rules.broken.contains(DiagBreak.RETRY_DELETES)) Disposition.DELETE else d
    }

    // ---------------------------------------------------------------- upload gate + backoff + runner

    /** Upload gate: the agreed consent revision must reach the required upload revision. */
    fun mayUpload(agreedRev: Int, rules: DiagRules): Boolean =
        agreedRev >= (if (rules.broken.contains(DiagBreak.GATE_CURRENT_REV)) 21 else rules.uploadRev)

    /** Upload backoff in seconds: starts at one minute, doubles, capped at 30 min. */
    fun nextBackoff(cur: Long): Long = minOf(1_800L, if (cur <= 0L) 60L else cur * 2)

    // ---------------------------------------------------------------- runner (state machine)

    sealed class Op {
        class MarkSent(val ids: List<String>) : Op()
        class Delete(val ids: List<String>, val uploaded: Boolean) : Op()
        class StripAccount(val ids: List<String>) : Op()
    }

    /** The generic runner's input: exactly what would be POSTed, without any network transport. */
    class Wire(val body: String, val bearer: String?, val ids: List<String>)

    class RunReport {
        var requests = 0
        var deleted = 0
        var retryLater = false
        var transportFailed = false
    }

    /**
     * Upload runner with injectable transport and storage ops: marks each batch sent, posts it and
     * then deletes, retries later or, on a 401 with a bearer, strips the account from the authed
     * rows and resends anonymously. It stops after the first batch that must be retried, so the
     * remaining batches stay untouched.
     */
    suspend fun run(
        events: List<DiagEventRecord>, currentAccount: String?, token: String?, meta: Meta, rules: DiagRules,
        send: suspend (Wire) -> SendResult,
        apply: suspend (Op) -> Unit,
    ): RunReport {
        val report = RunReport()
        // An empty token counts as no token.
        val authToken = token?.ifEmpty { null }
        var anonFallback = false
        // Without a usable token the account is ignored, so every row, whatever its account, is
        // posted anonymously.
        val g = groups(events, if (authToken == null) null else currentAccount, rules)

        // One post routine used for both groups.
        suspend fun post(batch: List<DiagEventRecord>, authed: Boolean): Boolean {
            val ids = batch.map { it.id }
            // Rows are marked sent before the POST, so a new event can never merge into a row that
            // is in flight (mergeable rejects sent rows). On RETRY the mark stays set.
            apply(Op.MarkSent(ids))
            val payload = Wire(body(batch, meta, rules), if (authed) authToken else null, ids)
            val r = send(payload)
            report.requests += 1
            when (disposition(r, authed, rules)) {
                Disposition.RETRY -> {
                    // transportFailed is set only when nothing was received. A retried 5xx sets
                    // only retryLater.
                    if (r is SendResult.Transport) report.transportFailed = true
                    report.retryLater = true
                    return false
                }
                Disposition.DELETE -> {
                    // Only a 2xx counts as uploaded. Rows deleted after 400/401/403/413/422 are
                    // reported as not uploaded.
                    val uploaded = (r as? SendResult.Status)?.code in 200..299
                    apply(Op.Delete(ids, uploaded))
                    report.deleted += batch.size
                    return true
                }
                Disposition.RESEND_ANON -> {
                    anonFallback = true
                    // This strips the account from every authed row, not only this batch, so rows
                    // in later authed batches are also stored without it. The resend passes authed
                    // = false, so a second 401 maps to DELETE and the recursion goes at most one
                    // level deep.
                    apply(Op.StripAccount(g.authed.map { it.id }))
                    return post(batch, false)
                }
            }
        }

        for (batch in batches(g.authed, meta, rules)) {
            // Once a 401 has forced the anonymous fallback, the remaining authed batches go out
            // without the bearer.
            if (!post(batch, !anonFallback)) return report
        }
        // Anonymous batches run after authed ones. A retry in the authed group returns early, so
        // no anonymous batch is sent in that run.
        for (batch in batches(g.anon, meta, rules)) {
            if (!post(batch, false)) return report
        }
        return report
    }
}
