package cn.galnevia.app.rally.intercom

/**
 * 时钟抽象。
 */
interface IntercomClock {
    /** 调度 [afterSeconds] 秒后执行 [block]，返回可取消句柄。 */
    fun schedule(afterSeconds: Double, block: () -> Unit): IntercomCancellable

    /** 当前时刻（ms）。 */
    fun nowMs(): Long
}
