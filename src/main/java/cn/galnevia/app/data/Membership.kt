/*
 * Holds one serializable membership record: its tier, an expiry timestamp string, flags, and some
 * fields decoded with custom lenient serializers. The computed members work only from tier and
 * expiresAt, and a tier of "lifetime" cuts off all expiry output.
 */
package cn.galnevia.app.data

import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

/** 会员层级与到期状态。 */
@Serializable
data class Membership(
    val tier: String,
    val expiresAt: String? = null,
    val isPaid: Boolean,
    val autoRenew: Boolean = false,
    val earlyBird: Boolean = false,
    val icebreaker: IcebreakerOffer? = null,
    val testTools: Boolean = false,
    /** 到期类型，宽松解析。 */
    @Serializable(with = LenientStringSerializer::class) val expiryKind: String? = null,
    @Serializable(with = LenientLapseSerializer::class) val lapsed: MembershipLapse? = null,
    @Serializable(with = LenientBooleanSerializer::class) val giftEligible: Boolean = false,
    @Serializable(with = LenientBooleanSerializer::class) val voicesUnlockedForever: Boolean = false,
) {
    /**
     * The match is exact and case-sensitive, so "Lifetime" counts as not lifetime.
     */
    val isLifetime: Boolean get() = tier == "lifetime"

    /** 层级徽章中文名 */
    val label: String get() = when (tier) {
        "lifetime" -> "终身会员"; "member" -> "会员"; else -> "免费用户"
    }

    /**
     * 到期时间的绝对 epoch 秒。
     * 终身、无到期时间或解析失败时为 null。
     */
    fun expiryEpochSeconds(): Long? {
        if (isLifetime) return null
        val s = expiresAt ?: return null
        // The string must carry an offset; one without an offset fails to parse. Every parse
        // failure becomes null.
        return try { OffsetDateTime.parse(s).toInstant().epochSecond } catch (e: Throwable) { null }
    }

    /** 显示用到期日文案；终身或无到期时间时为 null。 */
    val expiryText: String? get() {
        // Lifetime wins even when expiresAt is set.
        if (isLifetime) return null
        return expiresAt?.let { cnDateText(it) }
    }

    companion object {
        /**
         * Every field not given here keeps its default. The tier "free" reaches label's else
         * branch.
         */
        val free = Membership(tier = "free", isPaid = false)
    }
}
