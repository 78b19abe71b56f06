/*
 * Turns membership expiry times, all in epoch seconds, into Chinese text for a repurchase
 * confirmation and a purchase-success notice. remainingDays feeds both text builders,
 * extendedExpiryEpoch predicts the new date shown in the confirmation, and cnDateTextAt formats
 * dates in the given zone.
 */
package cn.galnevia.app.data

import java.time.ZoneId

private const val DAY_SEC = 86400L

/**
 * 剩余天数(向上取整), >0 才算有效。expiry <= now → 0(已过期/未开通)。
 * ceil(剩余秒/天): 剩 5 小时显示"1 天"而非 0。
 */
internal fun remainingDays(expiryEpochSec: Long, nowEpochSec: Long): Int {
    val sec = expiryEpochSec - nowEpochSec
    if (sec <= 0) return 0
    // Ceiling division: 3601 seconds gives (3601+86399)/86400 = 1, and 86401 seconds gives 2, so
    // any positive remainder counts as at least one day.
    return ((sec + DAY_SEC - 1) / DAY_SEC).toInt()
}

/**
 * 推断再买 days 天后的到期 epoch：
 * deadline = max(当前到期, now) + days（只是推断，不是权威值）。
 */
internal fun extendedExpiryEpoch(currentExpiryEpochSec: Long?, nowEpochSec: Long, days: Int): Long =
    maxOf(currentExpiryEpochSec ?: nowEpochSec, nowEpochSec) + days.toLong() * DAY_SEC

/** lifetime 及 lifetime.* 前缀的产品都算终身。 */
internal fun isLifetimeProduct(product: PayProduct): Boolean =
    product.id == "lifetime" || product.id.startsWith("lifetime.")

/**
 * 非终身会员复购前的确认文案：标题给剩余天数，正文给现有到期日，再按产品分支——
 * 终身产品说明买后永久有效; days>0 列出推断的新到期日(同 extendedExpiryEpoch);
 * 其余情况不编日期，只说"现有有效期之后顺延"。
 * 终身会员 / 未付费 / 已过期 / 到期时间缺失 → null(无需确认)。
 */
internal fun repurchaseConfirm(
    m: Membership,
    paid: Boolean,
    product: PayProduct,
    nowEpochSec: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): RepurchaseConfirm? {
    if (!paid || m.isLifetime) return null
    val expiry = m.expiryEpochSeconds() ?: return null
    val days = remainingDays(expiry, nowEpochSec)
    // remainingDays returns 1 or more for any positive remainder, so this returns null only when
    // expiry is at or before now.
    if (days <= 0) return null // 已过期 → 直通
    val expiryDate = cnDateTextAt(expiry, zone)
    val tail = when {
        isLifetimeProduct(product) ->
            "当前有效期至 $expiryDate。\n买终身后永久有效,不再有到期日。"
        product.days > 0 -> {
            // Expiry is after now here, so the new date is expiry plus product.days; for example,
            // 10 days left plus 30 bought gives about 40 days from now.
            val newExpiry = cnDateTextAt(extendedExpiryEpoch(expiry, nowEpochSec, product.days), zone)
            "当前有效期至 $expiryDate。\n再买「${product.name}」后顺延 ${product.days} 天,\n有效期至 $newExpiry。"
        }
        else ->
            "当前有效期至 $expiryDate。\n再买「${product.name}」会在现有有效期之后顺延。"
    }
    return RepurchaseConfirm("你的会员还有 $days 天", tail)
}

/**
 * 购买成功后展示的文案行：只有 refreshed 且到期时间晚于 now 时才给出到期日 + 剩余天数;
 * 终身会员给"永久有效"; 其余情况只说"会员已生效"。
 */
internal fun purchaseSuccessLines(
    m: Membership,
    refreshed: Boolean,
    nowEpochSec: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): List<String> {
    if (!refreshed) return listOf("会员已生效")
    if (m.isLifetime) return listOf("终身会员 · 永久有效")
    val expiry = m.expiryEpochSeconds()
    // Requiring expiry strictly after now keeps the day count shown below at 1 or more.
    return if (expiry != null && expiry > nowEpochSec) listOf(
        "会员有效期至 ${cnDateTextAt(expiry, zone)}",
        "还有 ${remainingDays(expiry, nowEpochSec)} 天",
    ) else listOf("会员已生效")
}
