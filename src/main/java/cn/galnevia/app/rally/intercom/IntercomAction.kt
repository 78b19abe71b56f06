package cn.galnevia.app.rally.intercom

/** 需要 disclosure 确认的对讲动作。 */
enum class IntercomAction {
    /**
     * Each value is acknowledged on its own, per account.
     */
    START,
    ECHO,
}
