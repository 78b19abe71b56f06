/*
 * Turns a navigation resume verdict or a request failure into a diagnostic reason. It only returns
 * values, and callers decide whether to record them.
 */
package cn.galnevia.app.diag

import cn.galnevia.app.navi.NaviResumeRules
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorKind

/**
 * 导航断点恢复的**原因判定**纯函数，只判值不判动作。
 * [DiagRules.broken] 是变异开关，默认为空。
 */
object DiagNaviResume {

    /** 断点判定的结论 → 原因。只有 STALE 记原因，其余都不记。 */
    fun reason(
        v: NaviResumeRules.Verdict,
        rules: DiagRules = DiagRules(),
    ): DiagReason? = when (v) {
        // 恢复判定为过期，原因 expired
        NaviResumeRules.Verdict.STALE ->
            if (rules.broken.contains(DiagBreak.RESUME_EXPIRED_SILENT)) null else DiagReason.EXPIRED
        NaviResumeRules.Verdict.RESUME -> null
        NaviResumeRules.Verdict.OTHER_ACCOUNT -> null
        NaviResumeRules.Verdict.USER_ENDED -> null
        NaviResumeRules.Verdict.NEAR_END -> null
    }

    /** 请求失败的原因：无失败信息记 UNKNOWN，SUSPENDED 不记，无状态码记 NETWORK，401 记 AUTH。 */
    fun reason(f: ApiFailure?): DiagReason? = when {
        f == null -> DiagReason.UNKNOWN
        // SUSPENDED is checked before the status, so a suspended failure returns null even if it
        // carries 401.
        f.kind == ErrorKind.SUSPENDED -> null
        f.status == null -> DiagReason.NETWORK
        // For example, status 401 gives AUTH, 500 gives UNKNOWN, and a missing status gives
        // NETWORK.
        f.status == 401 -> DiagReason.AUTH
        else -> DiagReason.UNKNOWN
    }
}
