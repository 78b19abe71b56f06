/*
 * Drives one server-side plan job by looping on the actions that PlanJobMachine returns. Each
 * reply from io.submit or io.poll goes back to the machine with the current io.now() time. The
 * next action then waits and retries, decodes the last reply body, falls back to sync, or throws.
 * The latest reply and the latest submit exception are kept across iterations so the terminal
 * actions can build errors and diagnostics. If the coroutine is cancelled, any path returned by
 * machine.cancel() is handed to io.cancel before the cancellation is rethrown.
 */
package cn.galnevia.app.data

import cn.galnevia.app.diag.Diag
import cn.galnevia.app.diag.DiagPlanJob
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagRequestID
import cn.galnevia.app.diag.DiagStage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonElement

/** 运行一次计划作业：提交→轮询→交付，必要时回退到 sync */
object PlanJobRunner {
    /** 按状态机给出的动作循环执行；被取消时撤销服务端作业 */
    suspend fun <T> run(
            key: String,
            io: PlanJobIo,
            decode: (JsonElement) -> T,
            sync: suspend () -> T,
            reject: (PlanJobReply) -> Throwable,
            report: Boolean = false,
    ): T {
        // The machine's clock starts at io.now(), and the first action is a submit with zero
        // delay, so the loop submits at once.
        var machine = PlanJobMachine(key, io.now().toDouble())
        var action: PlanJobAction = PlanJobAction.Submit(0.0)
        // Holds the most recent submit or poll reply; Deliver, Reject and Stop read it for the
        // result body or the request id.
        var last: PlanJobReply? = null
        // Only submit failures are stored here; poll failures go to pollFailed without being kept.
        var networkError: Throwable? = null

        try {
            while (true) {
                when (val it = action) {
                    is PlanJobAction.Submit -> {
                        if (it.afterSec > 0) io.sleep(it.afterSec)
                        action =
                                try {
                                    val r = io.submit(key)
                                    last = r
                                    machine.submitted(r, io.now().toDouble())
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    networkError = e
                                    // If the coroutine was cancelled during the failed call, this
                                    // throws, so the failure is not fed to the machine as a
                                    // network error.
                                    coroutineContext.ensureActive()
                                    machine.submitFailed(io.now().toDouble())
                                }
                    }
                    is PlanJobAction.Poll -> {
                        if (it.afterSec > 0) io.sleep(it.afterSec)
                        action =
                                try {
                                    val r = io.poll(it.jobId)
                                    last = r
                                    machine.polled(r, io.now().toDouble())
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    coroutineContext.ensureActive()
                                    machine.pollFailed(io.now().toDouble())
                                }
                    }
                    // A null last reply or a body without a result both end in the generic retry
                    // message.
                    PlanJobAction.Deliver -> {
                        // 取不到 result 时抛兜底文案
                        val result =
                                PlanJobBody.parse(last?.body)?.result
                                        ?: throw PlanJobException("这次没拿到结果,请重试")
                        try {
                            return decode(result)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A decode failure is reported with the DECODE reason and the last
                            // reply's request id, then the original exception is rethrown.
                            runFail(report, coroutineContext, DiagReason.DECODE, last?.rid)
                            throw e
                        }
                    }
                    PlanJobAction.FallbackSync -> return sync()
                    PlanJobAction.Reject -> {
                        val l = last ?: throw PlanJobException("这次没拿到结果,请重试")
                        // Only the first 2048 characters of the body are used to classify the
                        // reason.
                        runFail(
                                report,
                                coroutineContext,
                                DiagPlanJob.reason(l.status, l.body.orEmpty().take(2048), l.authed),
                                l.rid,
                        )
                        throw reject(l)
                    }
                    PlanJobAction.NetworkError -> {
                        runFail(report, coroutineContext, DiagReason.NETWORK, null)
                        // Falls back to a generic IOException when no submit exception was
                        // recorded.
                        throw networkError ?: IOException("plan job submit failed")
                    }
                    is PlanJobAction.Stop -> {
                        it.delete?.let { path -> io.cancel(path) }
                        // Deadline and Superseded ends are reported without a request id; other
                        // ends use the last reply's id.
                        machine.end?.let { end ->
                            runFail(
                                    report,
                                    coroutineContext,
                                    DiagPlanJob.reason(end),
                                    if (end == PlanJobEnd.Deadline || end == PlanJobEnd.Superseded)
                                            null
                                    else last?.rid,
                            )
                        }
                        throw PlanJobException(it.message)
                    }
                }
            }
        } catch (e: CancellationException) {
            // The machine decides whether a job path exists to cancel, for example when nothing
            // was submitted yet.
            machine.cancel()?.let { path -> io.cancel(path) }
            throw e
        }
    }

    /**
     * Reports nothing when reporting is off, no reason was found, or the context is no longer
     * active, so cancelled runs produce no failure diagnostics.
     */
    private fun runFail(
            report: Boolean,
            context: CoroutineContext,
            reason: DiagReason?,
            id: DiagRequestID?,
    ) {
        if (!report || reason == null || !context.isActive) return
        Diag.fail(stage = DiagStage.PLAN_JOB, reason = reason, rid = id)
    }
}
