/*
 * Chooses the next playback step for a list of parts from the part's state and index, with no side
 * effects. Callers step through the index and act on each returned PartStep.
 */
package cn.galnevia.app.navi.voice

import cn.galnevia.app.diag.DiagReason

internal object PartPlan {

    fun afterPlayFailure(p: TtsPart, i: Int, single: Boolean): PartStep {
        // The first play failure gets one refetch; only a part already refetched falls back.
        if (!p.refetched) return PartStep.Refetch(i)
        return if (single) PartStep.SystemRest(i, DiagReason.DECODE) else PartStep.SystemPart(i, DiagReason.DECODE)
    }

    fun next(parts: List<TtsPart>, i: Int): PartStep {
        // An index at or past the end finishes.
        if (i >= parts.size) return PartStep.Finish
        val p = parts[i]
        return when {
            // A ready file wins over any recorded failure.
            p.file != null -> PartStep.PlayOnline(i)
            p.failed != null -> {
                val reason = p.failed!!
                // A network failure hands all remaining parts over; any other failure hands over
                // only this part.
                if (p.failedNetwork) PartStep.SystemRest(i, reason) else PartStep.SystemPart(i, reason)
            }

            else -> PartStep.Wait(i)
        }
    }

    fun expired(i: Int): PartStep =
        if (i == 0) PartStep.SystemRest(0, DiagReason.TIMEOUT) else PartStep.SystemPart(i, DiagReason.TIMEOUT)
}
