package cn.galnevia.app.data

/**
 * Per-card visibility: "cruise" and "gift_codes" cards are shown only when
 * their flag is on; every other card passes through unchanged.
 */
object MemberBenefitCards {
    fun visible(
        cards: List<MemberBenefitCard>,
        cruiseOffered: Boolean,
        giftShown: Boolean,
    ): List<MemberBenefitCard> = cards.filter {
        // Keys match exactly; unknown keys always pass, and input order is preserved.
        when (it.key) {
            "cruise" -> cruiseOffered
            "gift_codes" -> giftShown
            else -> true
        }
    }
}
