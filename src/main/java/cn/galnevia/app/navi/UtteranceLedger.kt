package cn.galnevia.app.navi

/**
 * 已开始但尚未结束的 utteranceId 账本。
 *
 * 按 utteranceId 精确清账，账本清空时回调 [onIdle]。各方法以 synchronized 串行。
 */
class UtteranceLedger(private val onIdle: () -> Unit) {
    private val pending = mutableSetOf<String>()

    /** 登记开始朗读的 [id]。 */
    fun started(id: String) = synchronized(this) { pending += id }

    /**
     * [id] 念毕或被打断，从账本抹去；账本因此清空时调用 [onIdle]。
     * 未知或已清的 id 不触发 [onIdle]。
     */
    fun ended(id: String?) {
        val idle = synchronized(this) {
            id != null && pending.remove(id) && pending.isEmpty()
        }
        // onIdle runs after the lock is released, never while holding the ledger's monitor.
        if (idle) onIdle()
    }

    /** 清空整本账；原本有在册条目才调用 [onIdle]。 */
    fun clear() {
        // isEmpty is read before clearing, so idle is true only when the ledger was already empty.
        val idle = synchronized(this) { pending.isEmpty().also { pending.clear() } }
        if (!idle) onIdle()
    }

    val size: Int get() = synchronized(this) { pending.size }
}
