/*
 * Tracks one navigation entry, turning ordered events into at most one result for its stage. State
 * is kept in planOpen (a route plan is in flight) and shown (the page has appeared). on returns an
 * Emit or null, target picks the stage to report, and note sends the result to Diag.
 */
package cn.galnevia.app.diag

class DiagNaviEntry(
    resume: Boolean, private var t0Ms: Long,
    private val rules: DiagRules = DiagRules(),
) {
    /**
     * A resume reports as NAVI_START when RESUME_AS_START is broken.
     */
    val stage = if (resume && DiagBreak.RESUME_AS_START !in rules.broken)
        DiagStage.NAVI_RESUME else DiagStage.NAVI_START
    var planOpen = false; private set
    var shown = false; private set

    enum class Event {
        PLAN_SENT, PLAN_FINISHED, SDK_FAILED, SDK_FAILED_DEGRADING, SDK_CANCELED,
        PLAN_TIMEOUT, OFFLINE, SDK_NOT_READY, NO_LOCATION, PAGE_SHOWN, NO_PAGE,
    }

    fun restartClock(nowMs: Long) {
        // Once the page is shown, the start time is frozen.
        if (!shown) t0Ms = nowMs
    }

    fun on(e: Event, nowMs: Long): Emit? = when (e) {
        Event.PLAN_SENT -> { planOpen = true; null }
        Event.PLAN_FINISHED -> { planOpen = false; null }
        Event.SDK_FAILED, Event.SDK_FAILED_DEGRADING, Event.SDK_CANCELED, Event.PLAN_TIMEOUT -> {
            // Clearing planOpen means a second failure for the same plan emits nothing, unless
            // NAVI_LATE_DUP is broken.
            if (!shown && (planOpen || DiagBreak.NAVI_LATE_DUP in rules.broken)) {
                planOpen = false
                when (e) {
                    // A degrading failure goes to the ROUTE_PLAN stage rather than this entry's
                    // stage.
                    Event.SDK_FAILED_DEGRADING ->
                        if (DiagBreak.DEGRADE_AS_START in rules.broken) Emit.Fail(DiagReason.SDK_ROUTE)
                        else Emit.PlanFail(DiagReason.SDK_ERROR)
                    else -> Emit.Fail(when (e) {
                        Event.SDK_FAILED -> DiagReason.SDK_ROUTE
                        Event.SDK_CANCELED -> DiagReason.SDK_ERROR
                        else -> DiagReason.TIMEOUT
                    })
                }
            } else null
        }
        Event.PAGE_SHOWN -> if (shown) null else {
            shown = true; planOpen = false
            // With t0Ms 1000 and nowMs 2500, the duration is 1500. A nowMs before t0Ms gives 0.
            Emit.Ok((nowMs - t0Ms).coerceAtLeast(0).toInt())
        }
        // NO_PAGE still fails after success when NO_PAGE_AFTER_OK is broken.
        Event.NO_PAGE -> if (shown && DiagBreak.NO_PAGE_AFTER_OK !in rules.broken) null
            else Emit.Fail(own(DiagReason.NO_PAGE))
        Event.OFFLINE -> if (shown) null else Emit.Fail(DiagReason.NETWORK)
        Event.SDK_NOT_READY -> if (shown) null else Emit.Fail(DiagReason.SDK_ERROR)
        Event.NO_LOCATION -> if (shown) null else Emit.Fail(DiagReason.NO_LOCATION)
    }

    /**
     * A reason this stage does not accept is reported as UNKNOWN.
     */
    private fun own(r: DiagReason): DiagReason =
        if (stage.accepts(r)) r else DiagReason.UNKNOWN

    fun target(m: Emit): Target = when (m) {
        is Emit.Ok -> Target(stage, reason = null, durMs = m.durMs)
        is Emit.Fail -> Target(stage, reason = m.reason, durMs = null)
        is Emit.PlanFail -> Target(DiagStage.ROUTE_PLAN, reason = m.reason, durMs = null)
    }

    fun note(e: Event, nowMs: Long) {
        val m = on(e, nowMs) ?: return
        val t = target(m)
        if (t.reason != null) Diag.fail(t.stage, t.reason) else Diag.ok(t.stage, t.durMs)
    }

    sealed class Emit {
        data class Ok(val durMs: Int) : Emit()
        data class Fail(val reason: DiagReason) : Emit()
        data class PlanFail(val reason: DiagReason) : Emit()
    }

    class Target(val stage: DiagStage, val reason: DiagReason?, val durMs: Int?)
}
