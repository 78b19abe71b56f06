/*
 * Decides, without doing any I/O, what an asynchronous plan job should do next; the caller
 * performs each returned PlanJobAction. The caller reports the submit reply to submitted, or a
 * transport error to submitFailed, and then reports each poll reply to polled or pollFailed,
 * waiting the returned delays. This goes on until a call sets settled. All of these share jobId,
 * deadline, pollSec and the two miss counters. cancel can be called at any point, and it hands
 * back the jobId only once, because it also settles the machine.
 */
package cn.galnevia.app.data

/**
 * 异步规划任务的纯决策状态机:不做 I/O,只根据提交 / 轮询的应答
 * 给出下一个 [PlanJobAction],由调用方执行。
 */
class PlanJobMachine(
    val key: String,
    now: Double,
) {
    /**
     * Kept so that a server-sent pollDeadlineSec is measured from when the machine was created,
     * not from when the reply arrived.
     */
    val startedAt: Double = now

    /** 客户端硬截止(绝对时间,秒);服务端回 `pollDeadlineSec` 时改为 `startedAt` 起算。 */
    var deadline: Double = now + DEFAULT_DEADLINE_SEC
        private set

    var jobId: String? = null
        private set

    /** 当前轮询间隔(秒)。 */
    var pollSec: Double = DEFAULT_POLL_SEC.toDouble()
        private set

    /** 连续轮询失败次数,用于退避。 */
    private var pollMisses: Int = 0

    /** 提交失败后已重提的次数。 */
    private var submitResends: Int = 0

    var settled: Boolean = false
        private set

    var end: PlanJobEnd? = null
        private set

    companion object {
        /** 客户端硬截止默认(秒)。 */
        const val DEFAULT_DEADLINE_SEC: Int = 120

        /** 初始轮询间隔默认(秒;服务端回 next_poll_sec 则更新并封顶 [1,10])。 */
        const val DEFAULT_POLL_SEC: Int = 2

        /** 提交失败后最多重提的次数。 */
        const val MAX_SUBMIT_RESENDS: Int = 3

        /**
         * Both callers pass only positive values: 30 becomes 10.0 and 1 stays 1.0.
         */
        private fun clampPoll(s: Int): Double = s.coerceIn(1, 10).toDouble()
    }

    /**
     * 处理 POST 提交的应答:2xx 拿到 job_id 后开始轮询;404/405 降级为同步;
     * 409 `idempotency_in_flight` 在截止前退避重提(不计入重提次数)。
     */
    fun submitted(
        r: PlanJobReply,
        now: Double,
    ): PlanJobAction {
        val status = r.status
        if (status in 200..299) {
            val body = PlanJobBody.parse(r.body)
            val jobId = body?.jobId
            // A 2xx reply with an unparseable body or an empty job_id is treated as a transient
            // failure, so it uses up one resend.
            if (body == null || jobId.isNullOrEmpty()) {
                return submitFailed(now)
            }
            this.jobId = jobId
            val dd = body.pollDeadlineSec
            // For example, startedAt 100 and poll_deadline_sec 60 give a deadline of 160. This can
            // land earlier than the default deadline.
            if (dd != null && dd > 0) deadline = startedAt + dd
            val ps = body.nextPollSec
            if (ps != null && ps > 0) pollSec = clampPoll(ps)
            // 已完成则立即轮询一次取结果;否则按轮询间隔等待。
            return if (body.status == "done") {
                // A zero delay with no deadline check here, so a job that is already done is
                // fetched even if the budget has run out.
                PlanJobAction.Poll(jobId = jobId, afterSec = 0.0)
            } else {
                nextPoll(afterSeconds = pollSec, now = now)
            }
        }
        if (status == 404 || status == 405) {
            settled = true
            return PlanJobAction.FallbackSync
        }
        if (status == 409) {
            val body = PlanJobBody.parse(r.body)
            if (body?.code == "idempotency_in_flight") {
                // A missing Retry-After becomes 1 second and 30 becomes 10.
                val waitSec = (r.retryAfter ?: 1).coerceIn(1, 10).toDouble()
                // For example, now 115, deadline 120 and a wait of 5 gives 120 >= 120, so it stops
                // with Deadline. These resubmits do not touch submitResends.
                return if (now + waitSec >= deadline) {
                    settled = true
                    end = PlanJobEnd.Deadline
                    PlanJobAction.Stop("网络不稳定,没拿到结果,请重试", null)
                } else {
                    PlanJobAction.Submit(afterSec = waitSec)
                }
            }
        }
        // Reached by every other status, including a 409 that carries any other code.
        settled = true
        return PlanJobAction.Reject
    }

    /** 提交瞬时失败:未超重提次数且未到截止则重提,否则报网络错误。 */
    fun submitFailed(now: Double): PlanJobAction {
        // The counter goes up before the check, so resends 1, 2 and 3 come back as Submit after 1,
        // 2 and 3 seconds, and the fourth failure gives NetworkError with end still null.
        submitResends += 1
        if (submitResends > MAX_SUBMIT_RESENDS || now >= deadline) {
            settled = true
            return PlanJobAction.NetworkError
        }
        return PlanJobAction.Submit(afterSec = submitResends.toDouble())
    }

    /**
     * 处理轮询 GET 的应答:done / canceled / failed 为终态,其余 2xx 继续轮询;
     * 404 停止;429/5xx 按瞬时失败退避;其余状态码 Reject。
     */
    fun polled(
        r: PlanJobReply,
        now: Double,
    ): PlanJobAction {
        val jobId = this.jobId
        // Polling before a successful submit has set jobId settles the machine at once.
        if (jobId == null) {
            settled = true
            return PlanJobAction.Reject
        }
        val status = r.status
        if (status in 200..299) {
            // Any 2xx reply clears the backoff, even one with an unrecognised job status.
            pollMisses = 0
            val body = PlanJobBody.parse(r.body)
            if (body != null) {
                when (body.status) {
                    "done" -> {
                        settled = true
                        return if (body.result != null) {
                            PlanJobAction.Deliver
                        } else {
                            end = PlanJobEnd.NotFound
                            PlanJobAction.Stop("这次没拿到结果,请重试", null)
                        }
                    }

                    "failed" -> {
                        settled = true
                        end = PlanJobEnd.Failed(code = body.code)
                        val msg = body.message?.trim().takeIf { !it.isNullOrEmpty() }
                            ?: "这次没算完,请重试"
                        return PlanJobAction.Stop(msg, null)
                    }

                    "canceled" -> {
                        settled = true
                        end = PlanJobEnd.Superseded
                        return PlanJobAction.Stop("已在别处重新规划", null)
                    }
                }
            }
            // Other statuses and unparseable bodies keep polling; an unparseable body leaves
            // pollSec as it was.
            val ps = body?.nextPollSec
            if (ps != null && ps > 0) pollSec = clampPoll(ps)
            return nextPoll(afterSeconds = pollSec, now = now)
        }
        if (status == 404) {
            settled = true
            end = PlanJobEnd.NotFound
            return PlanJobAction.Stop("这次没拿到结果,请重试", null)
        }
        if (status == 429 || status in 500..599) {
            // The backoff still goes through nextPoll, so the deadline ends it.
            return pollFailed(now = now, retryAfter = r.retryAfter)
        }
        settled = true
        return PlanJobAction.Reject
    }

    /** 轮询瞬时失败:退避 3、4、5 秒,并参考 Retry-After(封顶 10 秒)。 */
    fun pollFailed(
        now: Double,
        retryAfter: Int? = null,
    ): PlanJobAction {
        pollMisses += 1
        val backoff =
            kotlin.math.min(pollMisses + 2, 5).toDouble()    // 3,4,5
        val base = maxOf(pollSec, backoff)
        val floor = kotlin.math.min(retryAfter ?: 0, 10).toDouble()
        return nextPoll(afterSeconds = maxOf(base, floor), now = now)
    }

    /** 未了结且已有 job 时将其了结并返回要取消的 jobId,否则返回 null。 */
    fun cancel(): String? {
        val jobId = this.jobId
        // end is left unchanged, so a cancelled machine has settled set but no end.
        if (settled || jobId == null) return null
        settled = true
        return jobId
    }

    /** 到截止则停止;否则在不超过剩余预算的等待后再轮询。 */
    private fun nextPoll(
        afterSeconds: Double,
        now: Double,
    ): PlanJobAction {
        // The return inside run leaves nextPoll itself.
        val jobId = this.jobId ?: run {
            settled = true
            return PlanJobAction.Reject
        }
        if (now >= deadline) {
            settled = true
            end = PlanJobEnd.Deadline
            return PlanJobAction.Stop("网络不稳定,没拿到结果,请重试", jobId)
        }
        // For example, deadline 120, now 118 and a 5-second wait give 2 seconds. The next call,
        // made at 120, then hits the Stop above.
        return PlanJobAction.Poll(
            jobId = jobId,
            afterSec = kotlin.math.min(afterSeconds, deadline - now),
        )
    }
}
