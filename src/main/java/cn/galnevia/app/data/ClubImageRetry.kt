package cn.galnevia.app.data

/**
 * 俱乐部图片加载的自动重试策略（纯逻辑，可单测）。
 * 最多 3 次退避（1s/2s/4s）；客户端错误不重试，5xx/网络错误重试。
 */
object ClubImageRetry {
    /** 各次重试前的等待毫秒数，下标 = 已失败次数（0 表示首次失败）。 */
    val delaysMs = longArrayOf(1000, 2000, 4000)

    /** 给定已失败次数与最近一次失败的 HTTP 状态码（null = 网络/IO 异常），是否再试一次。 */
    fun shouldRetry(attempt: Int, status: Int?): Boolean {
        // attempt 0–2 may retry. delayMs must only follow a true result, or the index overflows.
        if (attempt >= delaysMs.size) return false
        // Every status below 500, 3xx included, stops retrying.
        return status == null || status >= 500
    }

    /** 第 attempt 次重试前应等待的毫秒数。 */
    fun delayMs(attempt: Int): Long = delaysMs[attempt]
}
