package cn.galnevia.app.rally.intercom

/**
 * 可取消的异步工作句柄 —— 上报可能晚于 caller 离开而完成。
 *
 * 实现侧 cancel 应当是幂等 + 尽快释放任务。
 */
fun interface IntercomCancellable {
    /**
     * For ApiIntercomReporter, cancelling also suppresses a pending callback.
     */
    fun cancel()
}
