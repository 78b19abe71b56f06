/*
 * Sends a ride report through Api.service.reportRide inside the given scope and passes the result
 * to a callback. A normal return means success. Any exception other than cancellation becomes
 * false, with no retry. The returned handle cancels the launched job.
 */
package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ReportBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Production reporter：在 [scope] 里调用 `Api.service.reportRide(rideId, body)`。
 *
 * 失败时回调 false，不重试。
 *
 * @param scope 调用方生命周期 scope；默认是 Main.immediate 上的 SupervisorJob scope。
 * 取消 = 调用方生命周期结束，所有 in-flight 上报一并终止。
 */
class ApiIntercomReporter(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) : IntercomReporter {
    override fun report(
        rideId: String,
        body: ReportBody,
        callback: (success: Boolean) -> Unit,
    ): IntercomCancellable {
        val job =
            scope.launch {
                val ok =
                    try {
                        Api.service.reportRide(rideId, body)
                        true
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of being
                        // reported as a failed upload.
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                // If the job was cancelled while the request ran, this throws and the callback is
                // skipped, so a cancelled caller gets no result.
                ensureActive()
                callback(ok)
            }
        return object : IntercomCancellable {
            override fun cancel() {
                job.cancel()
            }
        }
    }
}
