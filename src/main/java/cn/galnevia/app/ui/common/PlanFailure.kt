package cn.galnevia.app.ui.common

/**
 * 操作失败的原因：需要登录、额度用尽（附 upgrade / feedback 标记）或其他，均携带提示文案。
 */
interface PlanFailure {
    data class NeedLogin(val message: String) : PlanFailure

    data class Other(val message: String) : PlanFailure

    /**
     * feedback defaults to false, so callers giving only upgrade leave it unset.
     */
    data class QuotaExhausted(val message: String, val upgrade: Boolean, val feedback: Boolean = false) : PlanFailure
}
