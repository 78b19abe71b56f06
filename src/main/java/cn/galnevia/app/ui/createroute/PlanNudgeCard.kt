/*
 * Shows an upgrade nudge card to unpaid users and runs its purchase flow. When the nudge asks for
 * the icebreaker offer, it derives a product from the catalog of the selected payment channel and
 * shows an IcebreakerCard; otherwise it shows a membership button. The purchase flow and its
 * dialogs are built whether or not the card appears. The default parameters read the global pay,
 * profile and membership stores, and `live` gates the catalog refresh and the late membership
 * refresh.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AIPlanNudge
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PayCatalogs
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.choice
import cn.galnevia.app.data.icebreakerOffer
import cn.galnevia.app.ui.common.PayChannelPicker
import cn.galnevia.app.ui.common.PurchaseFlowDialogs
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.rememberMinuteClock
import cn.galnevia.app.ui.common.rememberPurchaseFlow
import cn.galnevia.app.ui.me.IcebreakerCard
import cn.galnevia.app.ui.theme.AppColors

/**
 * 付费引导卡片。`icebreak` 为真时展示破冰优惠。
 */
@Composable
fun PlanNudgeCard(
    nudge: AIPlanNudge,
    onOpenMembership: (() -> Unit)?,
    catalogs: PayCatalogs = AppPay.catalogs,
    channel: PayChannel? = AppPay.preferred,
    loggedIn: Boolean = ProfileStore.isLoggedIn(),
    paid: Boolean = MembershipStore.isPaid(),
    membership: Membership = MembershipStore.membership,
    outcome: PayOutcome? = null,
    live: Boolean = true,
) {
    val wantsOffer = nudge.icebreak
    // Reruns only when wantsOffer or loggedIn changes, not when live changes alone, so the catalog
    // refresh fires at most once per change of those two keys.
    LaunchedEffect(wantsOffer, loggedIn) { if (live && wantsOffer && loggedIn) AppPay.refreshCatalog() }

    // Seeded once from channel or AppPay.preferred. Because remember has no key, a later change of
    // the channel argument does not reset it; only the picker does.
    var picked by remember { mutableStateOf(channel ?: AppPay.preferred) }
    val choice = catalogs.choice(picked)
    // This clock value is the time argument icebreakerOffer checks the offer against.
    val offerNow = rememberMinuteClock()
    val product = if (wantsOffer) {
        // May return null even when the offer is wanted. The card then falls through to the
        // membership button.
        choice.catalog.icebreakerOffer(loggedIn, paid, offerNow)
    } else null
    val flow = rememberPurchaseFlow(
        channel = choice.channel,
        membership = membership,
        paid = paid,
        outcome = outcome,
    )

    // Paid users or blank text hide the whole card, but the dialogs below still render.
    if (!paid && nudge.text.isNotBlank()) {
        WtCard(
            modifier = Modifier.fillMaxWidth(),
            tint = AppColors.brand.copy(alpha = 0.06f),
            borderColor = AppColors.brand.copy(alpha = 0.18f),
            elevated = false,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(nudge.text, fontSize = 13.sp, color = AppColors.ink, lineHeight = 19.sp)
                if (product != null) {
                    IcebreakerCard(
                        p = product,
                        busy = AppPay.busy,
                        tierHeroPrice = product.amountCents,
                        trailing = if (choice.showPicker) {
                            {
                                // When the resolved channel is null, the picker highlights the
                                // local pick. A change updates both the local state and AppPay's
                                // stored choice.
                                PayChannelPicker(
                                    channels = choice.channels,
                                    selected = choice.channel ?: picked,
                                    onChange = { picked = it; AppPay.choose(it) },
                                    fullWidth = false,
                                    enabled = !AppPay.busy,
                                )
                            }
                        } else null,
                        onBuy = remember(flow, product) { { flow.start(product) } },
                    )
                } else if (onOpenMembership != null) {
                    // With neither a product nor this callback, only the nudge text is shown.
                    WildSecondaryButton("开通会员", onClick = onOpenMembership)
                }
            }
        }
    }

    // 支付对话框始终渲染，与卡片是否显示无关
    PurchaseFlowDialogs(
        flow = flow,
        membership = membership,
        lateRefresh = remember(live) { suspend { live && MembershipStore.refresh() } },
    )
}
