package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to these defaults, so a response without a tier becomes non-premium; any
 * tier other than "free" counts as premium.
 */
@Serializable
data class RedeemResult(
    val tier: String = "free",
    val expiresAt: String? = null,
    val message: String = "",
) {
    /**
     * Apply a fresh redeem result onto the in-memory Membership.
     * Keeps earlyBird / icebreaker / testTools from [current] (redeem doesn't return them).
     */
    fun asMembership(current: Membership = Membership.free): Membership = Membership(
        tier = tier,
        expiresAt = expiresAt,
        isPaid = tier != "free",
        earlyBird = current.earlyBird,
        icebreaker = current.icebreaker,
        testTools = current.testTools,
    )
}
