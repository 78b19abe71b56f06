/*
 * Records how a resume attempt ended and reports it, calling note and then release each time the
 * stored outcome changes.
 */
package cn.galnevia.app.navi

/**
 * 恢复结果落定:每次落定都通知 note 并调用 release。
 */
class ResumeOutcome(
    private val killed: Boolean,
    private val note: (killed: Boolean, resumed: Boolean) -> Unit,
    private val release: () -> Unit,
) {
    private var settledResumed: Boolean? = null

    /**
     * 已定为恢复(true)后不再改变;已定为未恢复(false)后只可被 true 覆写,
     * 重复的 false 不再处理。
     */
    fun settle(resumed: Boolean) {
        // Example: settle(false), settle(false), settle(true) runs note and release twice, not
        // three times. After a true, nothing runs again.
        if (settledResumed == true || (settledResumed == false && !resumed)) return
        settledResumed = resumed
        note(killed, resumed)
        release()
    }
}
