/*
 * Builds the membership purchase disclosure text for a tier and converts redeem codes between raw
 * input and display form. normalizeRedeemCode reduces input to a bare body, and formatRedeemCode
 * adds the WT prefix and dashes back, so formatting a normalized 12-character body gives WT plus
 * three groups of four.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.PurchasePolicyLinks
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors

/**
 * Characters outside this alphabet are dropped after confusable mapping.
 */
private val REDEEM_BODY_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

/** 付费信任文案 —— 连续订阅价,到期自动续订 + 订阅管理指引。 */
@Composable
internal fun SubscriptionDisclosure(
    tier: Tier,
    onPolicyClick: (PolicyDoc) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Subscription tiers always get the auto-renew text; other tiers use their own disclosure
        // if present.
        if (tier.isSubscription) {
            // 连续订阅:价格 + 到期自动续订
            Text(
                "${tier.name}:${tier.price} / ${tier.period},到期自动续订。",
                color = AppColors.sub,
                fontSize = 11.sp,
            )
            // 如何管理或取消续费
            Text(
                "订阅会在当期结束前自动续费;开通后可在支付渠道的「免密支付 / 自动扣款」中管理或取消," +
                    "取消将在当期结束后生效,已生效的当期不影响使用。",
                color = AppColors.sub,
                fontSize = 11.sp,
            )
        } else {
            // 一次性买断:优先用档位自带的说明,否则写明不自动续费。
            Text(
                tier.disclosure
                    ?: "${tier.name}:${tier.price} 一次性买断,不自动续费。",
                color = AppColors.sub,
                fontSize = 11.sp,
            )
        }
        // 协议链接,便于用户查阅
        PurchasePolicyLinks(onPolicyClick)
    }
}

/**
 * 把用户输入的兑换码规范化:
 *  - 大写 → 形近字符按 redeemConfusable 映射 → 只留 Crockford Base32 字符
 *    (丢弃短横 / 空格等) → 14 位且以 WT 开头时剥掉一次 WT 前缀。
 * 这样用户既能输 WT-XXXX-… 也能输裸码,得到的都是同一个码。
 */
internal fun String.normalizeRedeemCode(): String {
    // Example, assuming redeemConfusable leaves these characters alone: "wt-ab12-cd34-ef56"
    // becomes "WTAB12CD34EF56".
    val body =
        uppercase()
            .map { redeemConfusable[it] ?: it }   // 形近字符 → 正确字符
            .filter { it in REDEEM_BODY_CHARS }
            .joinToString("")
    // Only a 14-character body loses its WT, so "WTAB12CD34EF56" gives "AB12CD34EF56". A
    // 12-character body starting with WT is kept whole.
    return if (body.length == 14 && body.startsWith("WT")) body.substring(2) else body
}

/** 兑换码主体 → 人可读分组 `WT-XXXX-…`(每 4 位一组);空串 → 空串(还没输过码)。 */
internal fun formatRedeemCode(body: String): String {
    if (body.isEmpty()) return ""
    // When the length is not a multiple of four, the last group is shorter, so 10 characters give
    // WT-XXXX-XXXX-XX.
    val groups = body.chunked(4)
    return (listOf("WT") + groups).joinToString("-")
}

/** 兑换失败是不是"码本来就生效"(已用过)—— message 含"已经用过"。 */
internal fun isRedeemAlreadyEffective(msg: String): Boolean = msg.contains("已经用过")
