/*
 * Reason codes for the MotoGate gate, kept as compile-time string constants, each a distinct
 * snake_case value.
 */
package cn.galnevia.app.data

/**
 * MotoGate 闸的原因码。
 */
object MotoGateReason {
    const val BANNED = "account_banned"
    const val QUOTA = "quota_exhausted"
    const val REPLICATE = "replicate_exhausted"
    const val LOGIN = "login_required"
    const val PEAK = "peak_reserved"
    const val ENGINE = "engine_unavailable"
}
