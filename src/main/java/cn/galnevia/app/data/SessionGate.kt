/*
 * Coordinates the server-side online claim for single-online accounts, plus ban and account-status
 * flags, all exposed as Compose state. awaitOnlineClaim blocks its calling thread. The first
 * caller becomes leader and runs drive, which calls the claim endpoint synchronously. On a
 * conflict with UI attached, drive shows a Confirm prompt and waits for confirmTakeover or
 * cancelTakeover to answer through the shared Pending. Concurrent callers wait on that Pending's
 * latch and read its granted result. Bans raise a one-shot announce signal per ban period, and
 * statusWanted is a one-shot refresh request.
 */
package cn.galnevia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 在线会话门控:单点在线认领与接管确认、封禁状态及其一次性提示。 */
object SessionGate {
    /** claim 接口 result 的取值。 */
    const val CLAIMED = "claimed"
    const val CONFLICT = "conflict"
    const val DENIED_RALLY = "denied_rally"

    /**
     * One claim round shared by the leader and all waiting callers. The latch releases the
     * followers, and the one-slot queue carries the user's takeover answer. granted is volatile so
     * that followers see the leader's write.
     */
    private class Pending {
        val done = CountDownLatch(1)
        val decision = ArrayBlockingQueue<Boolean>(1)
        @Volatile var granted = false
    }
    /**
     * Non-null only while a claim round is in flight; it is read and replaced under the object
     * lock in awaitOnlineClaim.
     */
    private var pending: Pending? = null

    sealed interface Prompt {
        data class Confirm(val deviceName: String, val idleSec: Int) : Prompt
        data object DeniedRally : Prompt
    }

    /** 是否单点在线,由 [applySessions] 更新。 */
    var singleOnline by mutableStateOf(false); private set
    /** 设备上限,由 [applySessions] 更新。 */
    var maxDevices by mutableStateOf(2); private set
    /** 会话列表变更计数,由 [bumpSessionsEpoch] 递增。 */
    var sessionsEpoch by mutableIntStateOf(0); private set

    /** 账号是否被封禁。 */
    var banned by mutableStateOf(false); private set
    /** 封禁提示的一次性信号,由 [clearAnnounce] 落下。 */
    var announce by mutableStateOf(false); private set

    fun applySessions(r: SessionsResult) { singleOnline = r.singleOnline; maxDevices = r.max }

    fun bumpSessionsEpoch() { sessionsEpoch += 1 }

    /** 置封禁;[prompt] 为真时每轮封禁只发一次提示。 */
    fun markBanned(prompt: Boolean) {
        banned = true
        // announced stays set until clearBanned, so repeated markBanned calls in one ban period
        // raise announce at most once, even after clearAnnounce.
        if (prompt && !announced) { announced = true; announce = true }
    }

    /** 解除封禁并清除提示。 */
    fun clearBanned() {
        banned = false; announced = false; clearAnnounce()
    }

    fun clearAnnounce() { announce = false }

    /** 应用封禁状态;[debugPinned] 为真时不解除封禁。 */
    fun applyBanned(blocked: Boolean, prompt: Boolean = false) {
        // While debugPinned is true an unblock is ignored, but a block still applies.
        if (!blocked && debugPinned) return
        if (blocked) markBanned(prompt) else clearBanned()
    }

    @Volatile internal var debugPinned = false
        private set
    internal fun debugPin(pinned: Boolean) {}

    @Volatile var uiAttached = false
    // 本轮封禁是否已提示过
    private var announced = false

    var statusWanted by mutableStateOf(false); private set

    /** 请求刷新账号状态,由 [consumeStatusRequest] 一次性消费。 */
    fun requestAccountStatus() { statusWanted = true }

    fun consumeStatusRequest(): Boolean {
        if (!statusWanted) return false
        statusWanted = false
        return true
    }

    /** 当前要显示的弹窗提示。 */
    var prompt: Prompt? by mutableStateOf(null); private set

    /** 在线认领:同一时刻只有一个调用者实际发起认领,其余调用者等待其结果(最多 [RIDE_TIMEOUT_MS])。
     *  返回是否获准。 */
    fun awaitOnlineClaim(): Boolean {
        val mine: Pending
        var leader: Boolean
        // Choosing the leader under the lock ensures one claim request per round; later callers
        // join the same Pending.
        synchronized(this) { if (pending == null) { pending = Pending(); leader = true; mine = pending!! } else { leader = false; mine = pending!! } }
        if (!leader) {
            // On timeout the follower returns whatever granted holds, which is false unless the
            // leader has already succeeded.
            mine.done.await(RIDE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            return mine.granted
        }
        // pending is cleared before the latch opens, so callers arriving afterwards start a fresh
        // round, and the identity check leaves a newer round intact. finally also releases the
        // followers if drive throws.
        try { drive(mine) } finally { synchronized(this) { if (pending === mine) pending = null }; mine.done.countDown() }
        return mine.granted
    }

    /** 发起认领;冲突且有 UI 时弹 Confirm 询问是否接管,最多等 [ASK_TIMEOUT_MS]。 */
    private fun drive(mine: Pending) {
        // claim returns null on exceptions or non-success responses, which leaves granted false.
        val r = claim(force = false) ?: return // network failure: not granted
        when (r.result) {
            CLAIMED -> { mine.granted = true; return }
            CONFLICT -> {}
            DENIED_RALLY -> { notice(Prompt.DeniedRally); return }
            else -> return
        }
        // Without UI nobody can answer the dialog, so a conflict is declined at once.
        if (!uiAttached) return // no UI: no dialog
        val other = r.other
        val name = other?.let { displayName(it.label, it.platform) } ?: "另一台设备"
        // A missing or negative idle time is shown as 0.
        val idle = (other?.idleSec ?: 0).coerceAtLeast(0)
        prompt = Prompt.Confirm(name, idle)
        // Blocks for up to 60 seconds. confirmTakeover offers true, cancelTakeover and reset offer
        // false, and a timeout yields null, which is treated as false.
        val decided = mine.decision.poll(ASK_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: false
        prompt = null
        if (!decided) return // timeout = decline
        // A second request with force set; only CLAIMED grants it.
        val r2 = claim(force = true)
        when (r2?.result) {
            CLAIMED -> mine.granted = true
            DENIED_RALLY -> notice(Prompt.DeniedRally)
            else -> {} // anything else: silent decline
        }
    }

    /** 用户确认接管。 */
    fun confirmTakeover() { pending?.decision?.offer(true) }

    /** 用户拒绝接管:解开挂起中的 [awaitOnlineClaim] 并收起 Confirm 弹窗。 */
    fun cancelTakeover() { pending?.decision?.offer(false); if (prompt is Prompt.Confirm) prompt = null }
    /** 收起 DeniedRally 提示。 */
    fun dismissNotice() { if (prompt is Prompt.DeniedRally) prompt = null }

    /** 清除封禁、提示与单点在线,并解开挂起的接管询问。 */
    fun reset() { clearBanned(); prompt = null; singleOnline = false; pending?.decision?.offer(false) }

    /** 仅在 UI 已挂接时显示提示。 */
    private fun notice(p: Prompt) { if (uiAttached) prompt = p }

    /** 发起一次认领请求;失败或非成功响应返回 null。 */
    private fun claim(force: Boolean): ClaimResult? = runCatching {
        // execute is Retrofit's synchronous call, so the request runs on the thread that called
        // awaitOnlineClaim.
        Api.service.sessionClaimCall(ClaimBody(force)).execute().takeIf { it.isSuccessful }?.body()
    }.getOrNull()

    /** 对方设备的显示名:优先用非空标签,否则按平台。 */
    fun displayName(label: String?, platform: String?): String {
        // Example: label " Pad " returns "Pad", while a blank label with platform "IOS" is
        // lowercased to "ios" and returns "iPhone".
        label?.trim()?.let { if (it.isNotEmpty()) return it }
        return when ((platform ?: "").lowercase()) {
            "ios" -> "iPhone"
            "android" -> "安卓手机"
            "" -> "旧版本登录的设备"
            else -> "未知设备"
        }
    }

    fun debugSetBanned(blocked: Boolean, withPrompt: Boolean = false) {}

    fun debugSetPrompt(p: Prompt?) {}

    private const val ASK_TIMEOUT_MS = 60_000L
    private const val RIDE_TIMEOUT_MS = 90_000L
}
