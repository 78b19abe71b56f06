package cn.galnevia.app.diag

/**
 * Pure coalescing decision core for the diagnostic write-behind layer.
 *
 * The CALLER supplies:
 *   • a [schedule] closure — runs `block` after [windowMs];
 *   • a [write] closure — synchronously writes the current model and
 *     returns whether it succeeded;
 *   • [broken] — DiagBreak set.
 *
 * Semantics:
 *   • markDirty()  — dirty = true; schedules a timer if none pending (ONE
 *     pending). WRITE_EVERY_RECORD writes immediately instead.
 *   • flushNow()   — immediate write when dirty. WRITE_FAIL_DROPS_DIRTY
 *     clears dirty even when the write returns false.
 *   • flushForBackground() — background path. IGNORE_BACKGROUND_FLUSH
 *     drops this flush.
 */
class DiagWriteBehind(
    val windowMs: Long,
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
    private val write: () -> Boolean,
    private val broken: Set<DiagBreak> = emptySet(),
) {
    var dirty: Boolean = false
        private set
    /** Whether a flush timer is pending. */
    private var timerOn: Boolean = false

    /** Mark dirty; no-op scheduling while a timer is already pending (ONE). */
    fun markDirty() {
        // Set before the timer check, so a mark during a pending window is picked up by that
        // window's flush.
        dirty = true
        if (broken.contains(DiagBreak.WRITE_EVERY_RECORD)) {
            // BROKEN: collapse to a write per mutating call.
            flushNow()
            return
        }
        if (timerOn) return
        timerOn = true
        schedule(windowMs) {
            // Cleared before flushing, so a markDirty after this point schedules a fresh timer
            // rather than being swallowed.
            timerOn = false
            flushNow()
        }
    }

    /**
     * Immediate write. Returns true without writing when not dirty;
     * otherwise returns the result of [write].
     */
    fun flushNow(): Boolean {
        // Callers cannot tell "nothing to write" from a successful write.
        if (!dirty) return true   // nothing to write
        val ok = write.invoke()
        // WRITE_FAIL_DROPS_DIRTY clears dirty even when ok=false, dropping the pending data.
        if (ok || broken.contains(DiagBreak.WRITE_FAIL_DROPS_DIRTY)) dirty = false
        return ok
    }

    /** IGNORE_BACKGROUND_FLUSH skips this flush. */
    fun flushForBackground() {
        if (broken.contains(DiagBreak.IGNORE_BACKGROUND_FLUSH)) return
        flushNow()
    }
}
