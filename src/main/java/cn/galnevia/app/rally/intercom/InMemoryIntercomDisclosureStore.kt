/*
 * Keeps disclosure acknowledgements in memory as a set of keys built by IntercomDisclosure.key
 * from the account and the action. The check, acknowledge and reset methods all build the same
 * key, so they stay consistent. Acknowledging twice keeps one entry, and resetting an absent key
 * changes nothing.
 */
package cn.galnevia.app.rally.intercom

/**
 * [IntercomDisclosureStore] 进程内纯内存实现。
 *
 * 不持久化 —— 进程结束后全部确认复位。
 * 集合直接装复合键 [IntercomDisclosure.key]；非线程安全。
 */
class InMemoryIntercomDisclosureStore : IntercomDisclosureStore {
    private val flags = mutableSetOf<String>()

    override fun acknowledged(
        accountId: String?,
        action: IntercomAction,
    ): Boolean = IntercomDisclosure.key(accountId, action) in flags

    override fun acknowledge(
        accountId: String?,
        action: IntercomAction,
    ) {
        flags += IntercomDisclosure.key(accountId, action)
    }

    /** 清除指定账号对指定动作的确认。 */
    fun reset(
        accountId: String?,
        action: IntercomAction,
    ) {
        flags -= IntercomDisclosure.key(accountId, action)
    }
}
