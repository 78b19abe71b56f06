/*
 * Models the states of the first-ride claim entry and maps inputs to them. afterDetail decides
 * from the detail result whether the entry appears. afterClaim turns the claim call's Result into
 * a state. afterFailure maps status codes on error. afterClaim routes errors through apiFailure
 * and then afterFailure, so thrown errors and status codes share one table, and the companion
 * functions keep no state of their own.
 */
package cn.galnevia.app.ui.navi

import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.FirstRideClaimKind
import cn.galnevia.app.data.FirstRideClaimResponse
import cn.galnevia.app.ui.common.apiFailure

/**
 * 首骑申领入口的状态。detail 证据数累计达 2 条才显示「申领首骑」入口。
 */
sealed interface FirstRideClaimPhase {
    /** 入口隐藏：证据不足 / 已申领 / 404 / 409。 */
    data object Hidden : FirstRideClaimPhase

    /**
     * 入口可见：
     * - Ready → 开局已登录
     * - SignedOutRide → 开局未登录
     */
    data object Ready : FirstRideClaimPhase
    data object SignedOutRide : FirstRideClaimPhase

    data object Checking : FirstRideClaimPhase

    /** 提交中。 */
    data object Claiming : FirstRideClaimPhase

    /** 申领成功。 */
    data class Won(val firstRide: FirstRide) : FirstRideClaimPhase

    /** 已被他人抢先申领。 */
    data class Taken(val message: String, val line: String) : FirstRideClaimPhase

    /** 401 登录态失效。 */
    data object Expired : FirstRideClaimPhase

    /** 429 限流，message 为服务端文案。 */
    data class Limited(val message: String) : FirstRideClaimPhase

    /** 其余失败码，或 Unknown 且无可展示文案。 */
    data object NetworkFailed : FirstRideClaimPhase

    /** 其它可展示给用户的拒绝。 */
    data class Rejected(val reason: String) : FirstRideClaimPhase

    companion object {
        /** detail 终态 → 入口是否出现。 */
        fun afterDetail(
            fr: FirstRide?,
            detailFailed: Boolean,
            evidenceCount: Int,
            startedLoggedIn: Boolean = true,
        ): FirstRideClaimPhase = when {
            // The evidence threshold is checked first, so a count of 1 gives Hidden even when
            // detailFailed is true.
            evidenceCount < 2 -> Hidden
            else -> {
                // startedLoggedIn defaults to true, so callers that omit it get Ready rather than
                // SignedOutRide.
                val base = if (startedLoggedIn) Ready else SignedOutRide
                when {
                    // detail 失败时保留入口，由 claim() 最终裁定。
                    detailFailed -> base
                    // 未申领 → 显示入口；已申领或无数据 → Hidden。
                    fr != null && !fr.claimed -> base
                    else -> Hidden
                }
            }
        }

        /** claim 结果 → 入口状态。 */
        fun afterClaim(r: Result<FirstRideClaimResponse>): FirstRideClaimPhase =
            r.fold(
                onSuccess = { resp ->
                    when (resp.kind) {
                        // A Won response without firstRide gets a placeholder marked claimed and
                        // mine, so Won always carries a value.
                        FirstRideClaimKind.Won -> Won(resp.firstRide ?: FirstRide(claimed = true, mine = true))
                        // A missing message or line becomes an empty string, never null.
                        FirstRideClaimKind.Taken -> Taken(resp.message.orEmpty(), resp.firstRide?.line.orEmpty())
                        // 优先 reason，再退 message。
                        FirstRideClaimKind.Rejected -> Rejected(resp.reason ?: resp.message.orEmpty())
                        // 未知 kind：有文案按拒绝展示，否则视作网络失败。
                        FirstRideClaimKind.Unknown -> {
                            // A non-null reason wins even when it is empty, so reason "" with
                            // message "x" still yields an empty copy and NetworkFailed.
                            val copy = resp.reason ?: resp.message.orEmpty()
                            // With both reason and message null, copy is empty and the result is
                            // NetworkFailed instead of a blank rejection.
                            if (copy.isEmpty()) NetworkFailed else Rejected(copy)
                        }
                    }
                },
                onFailure = { err ->
                    val failure = apiFailure(err, "")
                    afterFailure(failure.status, failure.message)
                },
            )

        /** POST 失败码 → 入口状态。 */
        fun afterFailure(status: Int?, message: String): FirstRideClaimPhase = when (status) {
            // 404 and 409 hide the entry just like an already-claimed ride; a null status or any
            // unlisted code such as 500 falls through to NetworkFailed.
            404 -> Hidden
            409 -> Hidden
            // Only the rate-limit case keeps the server message, which may be empty because
            // apiFailure is given "" as its default.
            429 -> Limited(message)
            401 -> Expired
            else -> NetworkFailed
        }
    }
}
