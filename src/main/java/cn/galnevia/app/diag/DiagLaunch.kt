/*
 * Reports the outcome of the first config fetch as a LAUNCH diagnostic event, at most once per
 * launch. HTTP errors are split by status code, and other errors are reported only when they map
 * to a transport reason.
 */
package cn.galnevia.app.diag

import retrofit2.HttpException

// DiagLaunch.kt — 启动阶段首次配置拉取的诊断上报。

object DiagLaunch {
    /**
     * 首次配置拉取结果，每次启动只上报一次。
     * 成功记 ok；HTTP 429 记 RATE_LIMITED，其他 HTTP 错误记 SERVER；其余按传输错误分类。
     */
    fun firstConfigFetch(e: Throwable?) {
        // The claim is taken before the outcome is examined, so an error that cannot be classified
        // still uses up this launch's report.
        if (!cn.galnevia.app.diag.Diag.claimOncePerLaunch("launch")) return
        if (e == null) { Diag.ok(DiagStage.LAUNCH); return }
        val id = DiagRequestID.of(e)
        when (e) {
            is HttpException -> Diag.fail(
                DiagStage.LAUNCH, if (e.code() == 429) DiagReason.RATE_LIMITED else DiagReason.SERVER, rid = id,
            )
            else -> {
                val transport = DiagReason.transport(e)
                // A null transport reason means the error is not reported at all.
                if (transport != null) Diag.fail(DiagStage.LAUNCH, transport, rid = id)
                // else：分类不出 → 不上报
            }
        }
    }
}
