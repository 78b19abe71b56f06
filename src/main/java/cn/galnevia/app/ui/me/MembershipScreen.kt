package cn.galnevia.app.ui.me

import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.PayProductsResp

/** Builds the tier list from the catalog entries whose kind is "tier". */
internal fun tiersFrom(c: PayProductsResp): List<Tier> =
    c.products.filter { it.kind == "tier" }.map { p ->
        Tier(p.id, p.name, p.price, "", p.sub, p.badge, p.recommended, false, p.disclosure)
    }

/** Benefit lines built from the server lines, the cruise benefit and the extra lines. */
internal fun benefitsFor(server: List<String>, cruiseBenefit: String?, along: List<String>): List<String> =
    cn.galnevia.app.data.MemberBenefitsCopy.lines(server, cruiseBenefit, along)

/** Fixed tier copy with built-in prices. */
internal fun tiersFor(earlyBirdSeatsLeft: Int?): List<Tier> = listOf(
    Tier("yearly", "连续包年", "¥198", "年", "约 ¥16.5/月", badge = "推荐", recommended = true),
    lifetimeTier(earlyBirdSeatsLeft),
    Tier("monthly", "月卡", "¥28.8", "月", "可随时取消续订"),
)

/** Early-bird lifetime tier while seats remain, otherwise the regular lifetime tier. */
private fun lifetimeTier(seatsLeft: Int?): Tier =
    if (seatsLeft != null && seatsLeft > 0) {
        // Shown only while seatsLeft is positive; the badge repeats the remaining count, and the
        // lifetime tier is never marked recommended.
        Tier("lifetime", "终身买断", "¥298", "", "一次买断 · 永久权益", "早鸟 · 剩余 $seatsLeft 份", false, false)
    } else {
        // A null, zero or negative seat count all fall back to the regular ¥398 price with no
        // badge.
        Tier("lifetime", "终身买断", "¥398", "", "一次买断 · 永久权益", null, false, false)
    }

// Crockford-style alphabet: no I/L/O/U.
private const val REDEEM_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
/**
 * 32 symbols give 5 bits per character, so 12 characters carry 60 bits.
 */
private const val REDEEM_BODY_LEN = 12
private const val REDEEM_PREFIX = "WT"

// Lookalike letters mapped to the digit they resemble.
internal val redeemConfusable = mapOf('I' to '1', 'L' to '1', 'O' to '0')

/**
 * Expressed in sp, so it scales with the user's font size setting.
 */
private val BENEFIT_LINE_HEIGHT = 22.sp
