/*
 * Takes the current state and one event and returns the next state. The caller holds the state and
 * feeds events in. Start leads to Connecting and Joined to Live. Losing and regaining the
 * connection toggles between Live and Reconnecting. Failed lands in Disconnected, and Left defers
 * to the reason's nextState.
 */
package cn.galnevia.app.rally.intercom

/**
 * 平台对讲 — 连接状态机的纯 reducer.
 *
 * 一个 `when`, 把对讲全部生命周期钉死 — 状态 × 事件 就这一处.
 * **纯函数**(无副作用、无协程、可测). 不匹配的组合保持原状态.
 */
object IntercomMachine {

    /**
     * [IntercomEvent.Availability] 只在不在频道内时改写状态;
     * 频道内时不覆状态, 频道内轨迹由 Joined/ConnectionLost/ConnectionBack/Failed/Left 驱动.
     */
    fun next(s: IntercomState, e: IntercomEvent): IntercomState = when (e) {
        is IntercomEvent.Availability -> if (!s.inChannel) e.state else s
        // Taps while Connecting, Live or Reconnecting are ignored, so a repeated tap never
        // restarts a join.
        IntercomEvent.StartTapped -> when (s) {
            IntercomState.Ready, is IntercomState.Disconnected, is IntercomState.Unavailable ->
                IntercomState.Connecting
            else -> s
        }
        // A repeated Joined while Live stays Live. A Joined arriving in Ready or Disconnected is
        // dropped.
        IntercomEvent.Joined -> when (s) {
            IntercomState.Connecting, IntercomState.Reconnecting, IntercomState.Live ->
                IntercomState.Live
            else -> s
        }
        IntercomEvent.ConnectionLost -> when (s) {
            IntercomState.Live -> IntercomState.Reconnecting
            else -> s
        }
        IntercomEvent.ConnectionBack -> when (s) {
            IntercomState.Reconnecting -> IntercomState.Live
            else -> s
        }
        is IntercomEvent.Failed -> when (s) {
            // everConnected records whether the failure came before ever joining. Connecting +
            // Failed("x") gives Disconnected("x", false), while Live gives Disconnected("x",
            // true).
            IntercomState.Connecting -> IntercomState.Disconnected(e.message, false)
            IntercomState.Live, IntercomState.Reconnecting ->
                IntercomState.Disconnected(e.message, true)
            else -> s
        }
        is IntercomEvent.Left -> e.reason.nextState(s)
    }
}
