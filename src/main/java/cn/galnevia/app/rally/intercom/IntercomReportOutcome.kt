package cn.galnevia.app.rally.intercom

/** 对讲举报的结果。 */
enum class IntercomReportOutcome {
    /** 尚未登录。 */
    NEED_LOGIN,
    /** 已发送。 */
    SENT,
    /** 发送失败。 */
    FAILED,
    ;
}
