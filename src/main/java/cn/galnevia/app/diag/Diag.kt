/*
 * Builds diagnostic records from the current screen, account and clock, and passes them to
 * DiagOutbox. Calls from any process other than the main one are dropped. The once-per-launch
 * variants use an in-memory key set whose entries are never removed, so each key fires once for
 * the life of the process.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.data.ProfileStore
import java.util.concurrent.ConcurrentHashMap

/**
 * 运行期诊断入口门面：构造记录并交给 [DiagOutbox]。
 * 上下文（屏、账号、时间、主进程）在此采集，记录构造在 [DiagCore]。
 * 不持久化：进程内门卫 [claimOncePerLaunch] 按启动去重。
 */
object Diag {

    /** 每启动去重门卫（进程内，不持久化）：key 为 "stage|ok" 或 "stage|reason"。 */
    private val claimed = ConcurrentHashMap.newKeySet<String>()

    /** 进程内首次声明 [key]，之后恒 false。 */
    internal fun claimOncePerLaunch(key: String): Boolean = claimed.add(key)

    /** 成功声明。 */
    fun ok(stage: DiagStage, durMs: Int? = null, count: Int = 1) =
        emit(stage, null, durMs, null, count)

    /** 失败声明（调用点传固定 [DiagReason]）。 */
    fun fail(
        stage: DiagStage,
        reason: DiagReason,
        durMs: Int? = null,
        rid: DiagRequestID? = null,
        count: Int = 1,
    ) = emit(stage, reason, durMs, rid, count)

    /**
     * “每启动 1 次”成功：进程内首次调才 [ok]，后续 no-op。
     */
    fun okOncePerLaunch(stage: DiagStage) {
        // A stage's "ok" key cannot clash with its failure keys, because failure keys end in the
        // reason's wire value.
        if (claimOncePerLaunch("${stage.wire}|ok")) ok(stage)
    }

    /**
     * “每 stage+reason 每启动 1 次”失败：进程内首次才 [fail]，后续 no-op。
     */
    fun failOncePerLaunch(
        stage: DiagStage,
        reason: DiagReason,
        rid: DiagRequestID? = null,
    ) {
        // The key joins stage and reason, so each distinct reason for one stage can fail once.
        if (claimOncePerLaunch("${stage.wire}|${reason.wire}")) fail(stage, reason, null, rid)
    }

    /**
     * 迟到失败：用调用方采集的 occurredAtMs/account/screen 单独构造记录。仅主进程。
     */
    fun failLate(
        stage: DiagStage,
        reason: DiagReason,
        occurredAtMs: Long,
        account: String,
        screen: CrashHandler.Screen?,
    ) {
        // The caller supplies the time and account, and System.currentTimeMillis() is passed in as
        // well, so the record carries both times.
        if (!CrashHandler.isMainProcess()) return
        DiagOutbox.record(
            DiagCore.lateRecord(
                stage, reason, occurredAtMs, account, screen?.token ?: "", System.currentTimeMillis(),
            )
        )
    }

    private fun emit(stage: DiagStage, reason: DiagReason?, durMs: Int?, rid: DiagRequestID?, count: Int) {
        if (!CrashHandler.isMainProcess()) return
        val now = System.currentTimeMillis()
        // A missing screen or account is recorded as an empty string, not null.
        val rec = DiagCore.make(
            stage,
            reason,
            durMs,
            rid,
            now,
            screen = CrashHandler.current?.token ?: "",
            account = ProfileStore.accountId ?: "",
            count = count,
        )
        DiagOutbox.record(rec)
    }
}
