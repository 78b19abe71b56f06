/*
 * Shows a bottom sheet saying a feature needs membership and offers to buy the one-off icebreaker
 * product on the spot. PaywallSheet resolves the catalog for the channel picked in the sheet. It
 * then asks that catalog for an icebreaker offer, based on login, paid state and a clock that
 * ticks each minute, and passes any offer to IcebreakerActions. Buying runs through a purchase
 * flow, and a success result closes the sheet. With live true the sheet opens icebreaker
 * eligibility once, refreshes the catalog while logged in, and lets the purchase dialogs refresh
 * membership; live false skips all three.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.PayCatalogs
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayChoice
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.PayProduct
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.choice
import cn.galnevia.app.data.icebreakerOffer
import cn.galnevia.app.ui.onboarding.PolicyDialog
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors

/**
 * 会员弹窗：点了会员功能时弹出，告知该功能需要会员 + 快速购买入口。
 *
 * 目录、首选通道、登录/会员态均可注入，默认取全局状态。
 */
@Composable
fun PaywallSheet(
    feature: String,
    onUpgrade: () -> Unit,
    onDismiss: () -> Unit,
    catalogs: PayCatalogs = AppPay.catalogs,
    channel: PayChannel = AppPay.preferred,
    outcome: PayOutcome? = null,
    /** 登录态 / 会员态 / 会员快照：默认取 ProfileStore / MembershipStore。 */
    loggedIn: Boolean = ProfileStore.isLoggedIn,
    paid: Boolean = MembershipStore.isPaid,
    membership: Membership = MembershipStore.membership,
    /** false = 不开启破冰、不刷新目录、不刷新会员态。 */
    live: Boolean = true,
) {
    // skipPartiallyExpanded：直接完全展开，不停在半屏。
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 在线时打开一次破冰资格。
    LaunchedEffect(Unit) { if (live) MembershipStore.openIcebreaker() }
    // Read from the store, not from the membership parameter, so an injected snapshot does not
    // change this key for the catalog refresh below.
    val icebreaker = MembershipStore.membership.icebreaker
    // 破冰资格或登录态变化时刷新支付目录。
    LaunchedEffect(icebreaker, loggedIn) { if (live && loggedIn) AppPay.refreshCatalog() }
    // 倒计时按分钟刷新。
    val now = rememberMinuteClock()
    // 弹窗内选中的支付通道。
    var picked by remember { mutableStateOf(channel) }
    // The selection carries the resolved catalog and channel for the local pick; the purchase flow
    // is built with selection.channel, not with picked itself.
    val selection = catalogs.choice(picked)
    // 会员弹窗只售破冰单品。
    val product = selection.catalog.icebreakerOffer(loggedIn, paid, now)
    // 点条款链接打开的条款全文。
    var policyDoc by remember { mutableStateOf<PolicyDoc?>(null) }
    // 购买流程；支付成功后收起弹窗。
    val flow = rememberPurchaseFlow(
        channel = selection.channel,
        membership = membership,
        paid = paid,
        onResult = { if (it is PayOutcome.Success) onDismiss() },
        outcome = outcome,
    )
    // 刷新会员态；非 live 时不刷。
    val refreshMembership: suspend () -> Boolean = { if (live) MembershipStore.refresh() else false }

    // Swipe-away and outside taps both route to onDismiss. The policy and purchase dialogs are
    // composed after this sheet, outside its content.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Scrollable so the whole sheet stays reachable on short screens, since it always opens
        // fully expanded.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Circular badge, 56dp, filled with the warn colour at 12% alpha behind a 30dp icon of
            // the same colour.
            Box(
                Modifier
                    .size(56.dp)
                    .background(AppColors.warn.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative icon with no description; the title below carries the meaning.
                Icon(Icons.Filled.WorkspacePremium, contentDescription = null, Modifier.size(30.dp), tint = AppColors.warn)
            }
            // The feature name is quoted into the title as given, for example feature X shows
            // 「X」是会员功能.
            Text(
                "「$feature」是会员功能",
                color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Pitch copy comes from RemoteConfig, so its wording is not fixed here.
            Text(
                RemoteConfig.memberPitch,
                color = AppColors.sub, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            // Adds 2dp to the 14dp column gaps on either side, so the purchase area sits 30dp
            // below the pitch.
            Spacer(Modifier.size(2.dp))
            // Null when icebreakerOffer returns nothing for the current login, paid state and
            // minute; only the upgrade entry remains then.
            if (product != null) {
                // 破冰单品购买区。
                IcebreakerActions(
                    product = product,
                    now = now,
                    busy = AppPay.busy,
                    choice = selection,
                    channel = picked,
                    onChannelChange = { picked = it; AppPay.choose(it) },
                    onBuy = { flow.start(product) },
                    onPolicy = { policyDoc = it },
                    onUpgrade = onUpgrade,
                )
            } else {
                // 无可售商品时只保留查看会员入口。
                WildPrimaryButton("查看会员", onUpgrade)
            }
            // Closes the sheet the same way a swipe does, through onDismiss.
            TextButton(onClick = onDismiss) { Text("知道了", color = AppColors.sub) }
        }
    }
    // 条款弹层。
    policyDoc?.let { doc -> PolicyDialog(doc) { policyDoc = null } }
    // 购买流程相关弹窗。
    PurchaseFlowDialogs(flow, membership, refreshMembership)
}

/** 破冰单品操作区：标题、通道、购买按钮、到期提示、条款与查看会员入口。 */
@Composable
private fun IcebreakerActions(
    product: PayProduct,
    now: Long,
    busy: Boolean,
    choice: PayChoice,
    channel: PayChannel,
    onChannelChange: (PayChannel) -> Unit,
    onBuy: () -> Unit,
    onPolicy: (PolicyDoc) -> Unit,
    onUpgrade: () -> Unit,
) {
    // Tighter 10dp spacing than the outer column groups the purchase controls together.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            product.name,
            color = AppColors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The picker appears only when the choice asks for it, for example when several channels
        // are offered.
        if (choice.showPicker) {
            // Falls back to the sheet's local pick when the choice resolves no channel. The picker
            // is disabled while a payment is busy, so the channel cannot change mid-purchase.
            PayChannelPicker(
                channels = choice.channels,
                selected = choice.channel ?: channel,
                onChange = onChannelChange,
                enabled = !busy,
            )
        }
        // While busy the label switches to a waiting message and the button is disabled, which
        // blocks a second flow.start. Otherwise the product's price string is shown as is, ahead
        // of the seven-day wording.
        WildPrimaryButton(
            label = if (busy) "正在确认支付…" else "${product.price} 体验 7 天全部权益",
            onClick = onBuy,
            enabled = !busy,
        )
        // Because now advances once a minute, the countdown to expiresAt is redrawn each minute.
        Text(
            text = "${icebreakerCountdown(product.expiresAt, now)} · 一次性购买,不自动续费,7 天后自动到期",
            color = AppColors.sub,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp,
        )
        // The link tapped hands its PolicyDoc up to the sheet, which shows PolicyDialog until that
        // dialog is closed.
        PurchasePolicyLinks(onPolicy)
        // A secondary upgrade entry stays under the icebreaker purchase, so full membership is
        // still reachable.
        WildSecondaryButton("查看会员", onUpgrade)
    }
}
