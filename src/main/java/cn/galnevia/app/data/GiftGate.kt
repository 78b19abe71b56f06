/*
 * Decides whether gift-code entries are shown: shown is the pure rule, and shownNow applies it to
 * current store values.
 */
package cn.galnevia.app.data

/** 「赠送码」可见性门:登录 && membership.giftEligible && 远程开关 redeemCodes。 */
object GiftGate {
    /** 仅在可见时给出文案;null/全空白 → null */
    fun benefitLine(shown: Boolean, giftBenefit: String?): String? =
        if (shown) GiftCopy.text(giftBenefit) else null

    /**
     * Re-reads the stores on each access instead of caching the result.
     */
    val shownNow: Boolean
        get() = shown(
            giftEligible = MembershipStore.membership.giftEligible,
            redeemCodes = RemoteConfig.redeemCodes,
            loggedIn = ProfileStore.isLoggedIn,
        )

    fun shown(giftEligible: Boolean, redeemCodes: Boolean, loggedIn: Boolean): Boolean =
        loggedIn && giftEligible && redeemCodes
}
