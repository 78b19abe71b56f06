/*
 * Builds the membership screen's status text and selectable tier cards. statusTitle and
 * statusSubtitle choose strings from a Membership, a paid flag and an optional MembershipLapse.
 * The lapse decides the title first, but the subtitle checks paid state before the lapse. TierCard
 * draws one selectable option whose background, border colour and width follow the selected flag,
 * and TierFeatureTags fills in its name and badge. PreferredBreakText draws its text once, then
 * draws it again with a line break if the first layout wraps.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipLapse
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtTag
import cn.galnevia.app.ui.common.wtCardShape
import cn.galnevia.app.ui.theme.AppColors

/**
 * 偏好断行：文本排版超过一行且包含 [after] 时，把首个 [after] 的尾部空白换成换行；
 * 只断一次。
 */
@Composable
fun PreferredBreakText(text: String, after: String, fontSize: TextUnit, color: Color) {
    // The flag is remembered per text, so new text starts unbroken. Once set it never turns back,
    // so the text is redrawn at most once, even if the broken form would fit on one line.
    var breaked by remember(text) { mutableStateOf(false) }
    // Only the first match of after is replaced, and its trailing whitespace is dropped, e.g. text
    // "Pro Plan" with after "Pro " becomes "Pro\nPlan".
    val shown = if (breaked) text.replaceFirst(after, after.trimEnd() + "\n") else text
    Text(
        text = shown,
        fontSize = fontSize,
        color = color,
        onTextLayout = { r ->
            if (!breaked && r.lineCount > 1 && text.contains(after)) breaked = true
        },
    )
}

/** 会员状态标题：失效信息优先，其次付费会员名称，否则为免费用户。 */
internal fun statusTitle(m: Membership, isPaid: Boolean, lapse: MembershipLapse?): String = when {
    // A lapse wins over isPaid, so a lapsed record shows the lapse title even when isPaid is true.
    lapse != null -> lapse.title
    isPaid -> m.label
    else -> "免费用户"
}

/** 会员状态副标题：终身、有效期（含自动续订）、失效提示或升级引导。 */
internal fun statusSubtitle(m: Membership, isPaid: Boolean, lapse: MembershipLapse?): String {
    // Lifetime wording needs isPaid. An unpaid lifetime membership falls through to the lapse or
    // upgrade line.
    if (m.isLifetime && isPaid) return "终身会员 · 权益永久有效"
    if (isPaid) {
        // Without expiry text a generic thank-you line is shown and autoRenew is ignored.
        val expiry = m.expiryText ?: return "感谢支持,权益已生效"
        return if (m.autoRenew) "有效期至 $expiry · 到期自动续订" else "有效期至 $expiry"
    }
    // The lapse line is only reached when not paid, unlike in statusTitle.
    return lapse?.statusLine ?: "升级解锁全部权益"
}

/** 档位卡：单选按钮 + 标签/说明 + 价格；选中时品牌色描边与浅底。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TierCard(tier: Tier, selected: Boolean, cruise: Boolean = false, onClick: () -> Unit) {
    WtCard(
        Modifier.clip(wtCardShape).clickable(onClick = onClick),
        if (selected) AppColors.brand.copy(alpha = 0.06f) else AppColors.card,
        16,
        if (selected) AppColors.brand else AppColors.line,
        if (selected) 2 else 1,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null onClick leaves taps to the card's clickable modifier, so the radio only shows
            // the state.
            RadioButton(
                selected = selected,
                onClick = null,
                colors = RadioButtonDefaults.colors(
                    selectedColor = AppColors.brand,
                    unselectedColor = AppColors.sub.copy(alpha = 0.6f),
                ),
            )
            Spacer(Modifier.width(4.dp))
            // Weight lets this column take the leftover width, keeping the price at the row's end.
            Column(Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    TierFeatureTags(tier)
                }
                Spacer(Modifier.size(4.dp))
                Text(tier.sub, color = AppColors.sub, fontSize = 12.sp)
                if (cruise) {
                    Spacer(Modifier.size(2.dp))
                    Text("含前方路况", color = AppColors.brand, fontSize = 12.sp)
                }
            }
            Text(
                tier.price,
                color = AppColors.brand,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

@Composable
private fun TierFeatureTags(tier: Tier) {
    // The tier's name and its badge (if any) wrap inside the FlowRow.
    Text(tier.name, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // A tier without a badge shows only its name.
    tier.badge?.let { WtTag(it) }
}
