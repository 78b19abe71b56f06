/*
 * Date formatting and membership status rules, each judged against a caller-supplied epoch-second
 * "now" so results do not depend on the clock. paidAt checks the flag and expiry; lapseAt derives
 * a lapse notice; settledAt uses lapseAt to downgrade an expired member; visibleLapse shows that
 * notice only to logged-in, unpaid users.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.ZoneId

const val AI_NOTE_FALLBACK = "以上简介由 AI 根据路线数据撰写,仅供参考;请以实地路况与交通法规为准。"

/**
 * 把 ISO-8601 时间串格式化为「YYYY 年 M 月 D 日」。
 *
 * `zone` 可显式注入,默认 systemDefault;解析失败返回 null,不抛。
 */
fun cnDateText(raw: String, zone: ZoneId = ZoneId.systemDefault()): String? =
    runCatching {
        // The date comes from the instant in the target zone, not from the string's own offset:
        // 2024-01-01T00:30+08:00 with zone UTC renders 2023 年 12 月 31 日.
        val zdt = java.time.OffsetDateTime.parse(raw).toInstant().epochSecond
        cnDateTextAt(zdt, zone)
    }.getOrNull()

fun cnDateTextAt(epochSec: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val zd = Instant.ofEpochSecond(epochSec).atZone(zone)
    return "${zd.year} 年 ${zd.monthValue} 月 ${zd.dayOfMonth} 日"
}

/**
 * 「此刻是否付费生效」纯判定:付费标志为真,且无到期时间或尚未到期。
 */
fun paidAt(isPaidFlag: Boolean, expiryEpoch: Long?, nowEpochSec: Long): Boolean =
    isPaidFlag && (expiryEpoch == null || expiryEpoch > nowEpochSec)

fun Membership.paidAt(nowEpochSec: Long): Boolean =
    paidAt(isPaid, expiryEpochSeconds(), nowEpochSec)

/**
 * 识别已过期的订阅成员。
 *
 * 有 `lapsed` 时以它为准(仅当带过期文本才返回);否则只对未自动续费的 member 按到期时间本地判定。
 * 未过期、无到期时间或到期时间解析失败 → null。
 */
fun Membership.lapseAt(nowEpochSec: Long): MembershipLapse? {
    // A lapse record already on the membership always decides the result, even when it has no
    // expiredText, so local expiry checks are skipped.
    lapsed?.let { return if (it.expiredText != null) it else null }
    if (tier != "member" || autoRenew) return null
    val contractYmd = expiresAt ?: return null
    val exp = expiryEpochSeconds() ?: return null
    if (exp > nowEpochSec) return null                      // 还生效 → 不提示
    return MembershipLapse(expiryKind, contractYmd)
}

/**
 * member 已过期时降级为免费会员:保留 earlyBird/icebreaker/testTools,并记下 [lapseAt] 的过期信息。
 * 无到期时间、非 member 或尚未到期 → 原样返回。
 */
fun Membership.settledAt(nowEpochSec: Long): Membership {
    val exp = expiryEpochSeconds() ?: return this
    // An expiry exactly equal to now counts as expired, matching paidAt's strict greater-than.
    if (tier != "member" || exp > nowEpochSec) return this
    return Membership.free.copy(
        earlyBird = earlyBird,
        icebreaker = icebreaker,
        testTools = testTools,
        lapsed = lapseAt(nowEpochSec),
    )
}

/**
 * 只在已登录且当前未付费时给出过期提示。
 */
fun Membership.visibleLapse(loggedIn: Boolean, paidNow: Boolean, nowEpochSec: Long): MembershipLapse? =
    if (loggedIn && !paidNow) lapseAt(nowEpochSec) else null
