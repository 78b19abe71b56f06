/*
 * Builds the pieces of a membership screen: a highlighted one-off purchase card for a pay product,
 * a section heading, and a status card that sums up a membership. The file also holds helpers that
 * pass click targets to callbacks, close a dialog and reload, and turn cent amounts into yuan
 * text. IcebreakerCard formats its price through fenToCny and leaves the purchase itself to the
 * caller's onBuy. StatusCard drops the lapse when the membership is paid, then lets statusTitle
 * and statusSubtitle build its text.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipLapse
import cn.galnevia.app.data.PayProduct
import cn.galnevia.app.ui.common.WtButton
import cn.galnevia.app.ui.common.WtButtonKind
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtTag
import cn.galnevia.app.ui.theme.AppColors

/* ── 入会破冰卡 ─────────────────────────────────────────── */

@Composable fun IcebreakerCard(
    p: PayProduct,
    busy: Boolean,
    tierHeroPrice: Long,
    trailing: (@Composable () -> Unit)? = null,
    onBuy: () -> Unit,
) {
    WtCard(tint = AppColors.brand.copy(alpha = 0.06f), radius = 16, stroke = AppColors.brand.copy(alpha = 0.35f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bolt, null, tint = AppColors.brand)
            Spacer(Modifier.width(6.dp))
            Text("入会一口价", color = AppColors.brand, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "金豆不可抵消前价可抵",
            color = AppColors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, color = AppColors.ink, fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            WtTag("${p.days}天", AppColors.brand, level = 1)
            Spacer(Modifier.width(8.dp))
            // The 1f weight lets this column take all the row width left over, so the buy button
            // always sits at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // 预选套餐价格放大显示，其余套餐保持 14
                val heroIcebreaker = p.amountCents == tierHeroPrice
                // The price is shown larger only when its cents equal tierHeroPrice exactly, so
                // two products with the same price would both be enlarged. With asDecimal set,
                // 1205 cents is shown as "¥12.05" and 2000 cents as "¥20".
                Text(
                    "¥${fenToCny(p.amountCents, asDecimal = true)}",
                    color = AppColors.brand,
                    fontSize = if (heroIcebreaker) 16.sp else 14.sp,
                    fontWeight = if (heroIcebreaker) FontWeight.SemiBold else FontWeight.Bold,
                )
                // The optional caller slot is drawn under the price, inside the same weighted
                // column, and is left out when null.
                trailing?.invoke()
            }
            // The button is disabled while busy or when the product id is blank, so onBuy is never
            // fired for a product without an id.
            WtButton(
                text = if (busy) "处理中…" else "一键开通",
                kind = WtButtonKind.PRIMARY,
                height = 38.dp,
                enabled = !busy && p.id.isNotBlank(),
                loading = busy,
                onClick = onBuy,
            )
        }
    }
}

/* ── 区标题 ─────────────────────────────────────────────── */

@Composable internal fun SectionTitle(text: String) {
    Text(text, color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/* ── 状态卡 ─────────────────────────────────────────────── */

@Composable internal fun StatusCard(m: Membership, isPaid: Boolean, lapse: MembershipLapse?) {
    // 已付时不显示失效状态
    val showLapse = if (isPaid) null else lapse
    WtCard(tint = AppColors.brand.copy(alpha = 0.1f), radius = 16, stroke = AppColors.brand.copy(alpha = 0.18f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tint checks the paid state before the lapse. Since showLapse is already null
            // once paid, a lapse greys the icon only for an unpaid membership.
            Icon(
                Icons.Filled.WorkspacePremium,
                null,
                tint = when {
                    isPaid -> AppColors.warn
                    showLapse != null -> AppColors.sub
                    else -> AppColors.brand
                },
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Title and subtitle both receive showLapse rather than the raw lapse, so a paid
                // member never sees lapse wording.
                Text(
                    statusTitle(m, isPaid, showLapse),
                    color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // 按「 · 」分段优先断行
                PreferredBreakText(
                    statusSubtitle(m, isPaid, showLapse),
                    " · ",
                    12.sp,
                    AppColors.sub,
                )
            }
        }
    }
}

/* ── 小工具 ─────────────────────────────────────────────── */

private fun onProductClick(onBuyPoints: (productId:String) -> Unit, p: PayProduct) = onBuyPoints(p.id)

/**
 * Forwards only the tier's id, so the callback never sees the rest of the Tier.
 */
private fun onTierClick(onBuyTier: (tierId:String) -> Unit, tier: Tier) = onBuyTier(tier.id)

private fun dismissDialog(showDialog: MutableState<Boolean>, load: () -> Unit) {
    // The flag is cleared before load runs, so the dialog closes even if load throws.
    showDialog.value = false
    load()
}

/** 分 → 元的文字:整元不带小数;[asDecimal] 时有角分则保留到分并去掉末尾的 0(1990 → "19.9")。 */
internal fun fenToCny(fen: Long, asDecimal: Boolean = false): String =
    if (!asDecimal || fen % 100 == 0L) (fen / 100).toString()
    else java.math.BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString()
