/*
 * Counts results per DiagReason, with null standing for success, until drain hands the counts over
 * and clears them.
 */
package cn.galnevia.app.navi.voice

import cn.galnevia.app.diag.DiagReason

class NaviVoiceTally {
    private val counts = linkedMapOf<DiagReason?, Int>()

    val isEmpty: Boolean get() = counts.isEmpty()

    fun add(reason: DiagReason?) {
        counts[reason] = (counts[reason] ?: 0) + 1
    }

    /** 只读快照,不清零。 */
    fun snapshot(): Map<DiagReason?, Int> = counts.toMap()

    /** 取走并清零。顺序按 reason 的 wire 排。 */
    fun drain(): List<Pair<DiagReason?, Int>> {
        // A null key sorts as the empty string, so it comes before every reason whose wire is not
        // empty.
        val out = counts.entries.filter { it.value > 0 }.map { it.key to it.value }.sortedBy { it.first?.wire ?: "" }
        counts.clear()
        return out
    }
}
