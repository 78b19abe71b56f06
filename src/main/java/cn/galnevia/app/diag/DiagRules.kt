/*
 * Holds diagnostic limits and a DiagBreak set; successReason, naviAuthRecordsOk and
 * DiagSMSClock.reason consult broken, which defaults to empty.
 */
package cn.galnevia.app.diag

data class DiagRules(
    val maxEvents: Int = 500,
    val maxAgeMs: Long = 14L * 86_400_000,
    val perStageDaily: Int = 200,
    val maxCount: Int = 1000,
    val batchMax: Int = 50,
    val batchBytes: Int = 64 * 1024,
    val uploadRev: Int = 20,
    val recentMax: Int = 50,
    val broken: Set<DiagBreak> = emptySet(),
)
