/*
 * Models the echo-test lifecycle: idle, fetching a credential, running until a deadline, or failed
 * with a cause.
 */
package cn.galnevia.app.rally.intercom

sealed class IntercomEchoState {
    data object Idle : IntercomEchoState()
    data object Fetching : IntercomEchoState()
    data class Running(val untilMs: Long) : IntercomEchoState()
    data class Failed(val failure: IntercomEchoFailure) : IntercomEchoState()

    /**
     * Fetching and Running both count as busy, so a second start can be refused while either is
     * active.
     */
    val isBusy: Boolean get() = this is Fetching || this is Running

    companion object {
        const val LOOPBACK_UID: Long = 0xFFFF_FFFFL
        const val DURATION = 10.0
        const val INTERVAL = 3
        const val FAILURE_AUTO_DISMISS = 6.0
    }
}
