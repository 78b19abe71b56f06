/*
 * Records at most one POI search outcome per begin. A shared pending flag lets only one of result
 * or timedOut write to Diag, and the other returns silently. notSent and noNetwork record directly
 * without touching the flag.
 */
package cn.galnevia.app.diag

import com.baidu.mapapi.search.core.SearchResult

import java.util.concurrent.atomic.AtomicBoolean

/**
 * POI 检索的归因。[begin] 置位等待；[result] 与 [timedOut] 争同一 [pending]，
 * 只有赢得的一方记一笔。原因从回调的 [SearchResult.ERRORNO] 本地派。
 */
object DiagPoi {

    /**
     * A single flag for every search. A begin before the previous wait ends just leaves it set.
     */
    private val pending = AtomicBoolean(false)

    /** 检索未发出。 */
    fun notSent() = Diag.fail(DiagStage.POI_SEARCH, DiagReason.UNKNOWN)

    /** 发检索前置位等待。 */
    fun begin() { pending.set(true) }

    fun result(err: SearchResult.ERRORNO?) {
        // 只有赢得本次等待（CAS 成功）的一方记
        if (!pending.compareAndSet(true, false)) return
        val r = reason(err)
        // A non-fault code such as RESULT_NOT_FOUND maps to null and is recorded as success.
        if (r == null) Diag.ok(DiagStage.POI_SEARCH) else Diag.fail(DiagStage.POI_SEARCH, r)
    }

    fun timedOut() {
        // If result already cleared the flag, a late timeout records nothing.
        if (pending.compareAndSet(true, false)) {
            Diag.fail(DiagStage.POI_SEARCH, DiagReason.TIMEOUT)
        }
    }

    fun noNetwork() {
        Diag.fail(DiagStage.POI_SEARCH, DiagReason.NETWORK)
    }

    /** 检索错误码 → 原因；null = 不算故障，未列出的码与 null 记 UNKNOWN。 */
    fun reason(err: SearchResult.ERRORNO?): DiagReason? = when (err) {
        // 无结果、关键字歧义等属正常业务结果
        SearchResult.ERRORNO.NO_ERROR,
        SearchResult.ERRORNO.RESULT_NOT_FOUND,
        SearchResult.ERRORNO.AMBIGUOUS_KEYWORD,
        SearchResult.ERRORNO.NO_DATA_FOR_LATLNG,
        SearchResult.ERRORNO.INVALID_DISTRICT_ID -> null
        // 密钥错误与权限未完成同因
        SearchResult.ERRORNO.KEY_ERROR,
        SearchResult.ERRORNO.PERMISSION_UNFINISHED -> DiagReason.KEY_REJECTED
        SearchResult.ERRORNO.NETWORK_ERROR -> DiagReason.NETWORK
        SearchResult.ERRORNO.NETWORK_TIME_OUT -> DiagReason.TIMEOUT
        SearchResult.ERRORNO.SEARCH_SERVER_INTERNAL_ERROR -> DiagReason.SERVER
        else -> DiagReason.UNKNOWN
    }
}
