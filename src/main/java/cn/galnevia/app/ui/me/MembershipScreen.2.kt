/*
 * Renders the membership center, where the user sees their membership state and benefits, picks a
 * tier, and pays through the chosen channel. Catalogs and the selected channel resolve into a
 * `choice`, and from that come the tiers, whether buying is possible, and an optional icebreaker
 * offer. Local remembered state switches between the main page, the gift-codes page, the redeem
 * dialog and the policy dialog. Purchases go through `purchaseFlow`: `buy` finds a catalog product
 * by id and starts it. `PurchaseFlowDialogs` then handles the result and can refresh membership
 * afterwards. On login or account change, a `LaunchedEffect` refreshes membership and, when
 * enabled, the catalog.
 */
package cn.galnevia.app.ui.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.GiftGate
import cn.galnevia.app.data.MemberBenefitCard
import cn.galnevia.app.data.MemberBenefitCards
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipLapse
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PayCatalogs
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.choice
import cn.galnevia.app.data.icebreakerOffer
import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.common.PayChannelPicker
import cn.galnevia.app.ui.common.PendingPurchase
import cn.galnevia.app.ui.common.PurchaseFlowDialogs
import cn.galnevia.app.ui.common.PurchasePolicyLinks
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.rememberMinuteClock
import cn.galnevia.app.ui.common.rememberPurchaseFlow
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.nav.MemberBenefitCardsGrid
import cn.galnevia.app.ui.onboarding.PolicyDialog
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors

// 权益清单每行的行高,圆点盒子也按这个高度对齐
private val BENEFIT_LINE_HEIGHT = 22.sp

// 会员中心:会员状态、权益、档位选择与购买、赠送与兑换码入口
@Composable
fun MembershipScreen(
    membership: Membership,
    isPaid: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
    earlyBirdSeatsLeft: Int? = RemoteConfig.earlyBirdSeatsLeft,
    memberBenefits: List<String> = RemoteConfig.memberBenefits,
    alongBenefits: List<String> = RemoteConfig.alongBenefits,
    memberBenefitCards: List<MemberBenefitCard> = RemoteConfig.memberBenefitCards,
    initialTier: String = "yearly",
    lapse: MembershipLapse? = MembershipStore.lapse,
    catalogs: PayCatalogs = AppPay.catalogs,
    channel: PayChannel = AppPay.preferred,
    outcome: PayOutcome? = null,
    purchase: PendingPurchase? = null,
    refreshCatalog: Boolean = true,
    loggedIn: Boolean = ProfileStore.isLoggedIn(),
    cruiseOffered: Boolean = RemoteConfig.cruiseOffered,
    cruiseBenefit: String = RemoteConfig.cruiseBenefit,
    clubBenefit: String = RemoteConfig.clubBenefit,
    redeemCodes: Boolean = RemoteConfig.redeemCodes,
    giftBenefit: String = RemoteConfig.giftBenefit,
) {
    // 当前选中的支付渠道
    var selectedChannel by remember { mutableStateOf(channel) }
    // 落地到真正实际使用和展示的渠道类型,有条件展示渠道选择界面
    val choice = catalogs.choice(selectedChannel)
    // `catalog` can be null, and every later use goes through `?.`. A null catalog therefore means
    // no products, no remote tiers, and a channel that is not ready.
    val catalog = choice.catalog
    // 后端给出的档位;为空 → 本地兜底档位
    val remoteTiers = catalog?.let { tiersFrom(it) } ?: emptyList()
    // Local fallback tiers are only for display. `payable` checks `remoteTiers`, not `tiers`, so
    // when the catalog is null or `tiersFrom` returns an empty list, the tier cards still show but
    // the buy button stays disabled.
    val tiers = remoteTiers.ifEmpty { tiersFor(earlyBirdSeatsLeft) }
    // 实际使用的渠道
    val liveChannel = choice.channel
    // Comparing with `== true` makes a null catalog count as not ready, just like an explicit
    // false.
    val liveCatalog = catalog?.channelReady == true // 要是后端说这个渠道暂时不能用,那就不能用
    // 渠道可用且后端给出了档位才能购买
    val payable = liveChannel != null && liveCatalog && remoteTiers.isNotEmpty()
    // 破冰档:按目录、登录状态、是否可内购和当前分钟判断是否开放
    val now = rememberMinuteClock()
    // The extension is called on the possibly-null catalog, so it receives the null case itself
    // instead of being skipped.
    val icebreaker = catalog.icebreakerOffer(loggedIn, isPaid, now)
    // 购买流程
    val purchaseFlow = rememberPurchaseFlow(liveChannel, membership, isPaid, outcome = outcome, seed = purchase)
    // 按商品 id 在目录中找到商品并开始购买
    val buy: (String) -> Unit = { id ->
        catalog?.products?.find { it.id == id }?.let { purchaseFlow.start(it) }
    }
    // Setting `selectedChannel` recomposes the screen, and `catalogs.choice` resolves again with
    // the new channel. `AppPay.choose` passes the same pick to `AppPay`.
    val onPickChannel: (PayChannel) -> Unit = {
        selectedChannel = it
        AppPay.choose(it)
    }
    // This one flag is used in three places: filtering the benefit cards, adding the gift line to
    // the text benefit list, and showing the "gift to a friend" entry for lifetime members.
    val giftShown = GiftGate.shown(membership.giftEligible, redeemCodes, loggedIn)
    // 是否打开赠送兑换码页
    var showGiftCodes by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // 选中的档位:默认年卡
    var selectedId by remember { mutableStateOf(initialTier) }
    var showRedeem by remember { mutableStateOf(false) }
    // 正在查看的隐私政策 / 订阅协议正文
    var policyDoc by remember { mutableStateOf<PolicyDoc?>(null) }
    // 选中档位不存在时退回推荐档,再退回第一档
    val selected = tiers.find { it.id == selectedId } ?: tiers.firstOrNull { it.recommended } ?: tiers.first()
    // Both conditions must hold: a lifetime membership that is not paid now still sees the tier
    // picker and the disclosure.
    val lifetimeOwned = isPaid && membership.isLifetime

    // 登录状态或账号变化时刷新会员状态,需要时再刷新商品目录
    LaunchedEffect(ProfileStore.isLoggedIn(), ProfileStore.accountId) {
        // The keys are read from `ProfileStore` directly, not from the `loggedIn` parameter. The
        // effect restarts when either value changes between recompositions.
        MembershipStore.refresh()
        if (refreshCatalog) AppPay.refreshCatalog()
    }

    // The effect and all remembered state are declared above this early return, so they survive
    // while the gift-codes page is open. The redeem dialog, the policy dialog and
    // `PurchaseFlowDialogs` below are not composed during that time.
    if (showGiftCodes) {
        // The system back gesture closes the gift-codes page and returns to this screen, instead
        // of going through `onBack`.
        BackHandler { showGiftCodes = false }
        GiftCodesScreen(onBack = { showGiftCodes = false })
        return
    }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("会员中心", onBack)

        // The whole page scrolls as one column, with width capped at 640dp and padded by 16dp.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).wtMaxContentWidth(640.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // `lapse` defaults to `MembershipStore.lapse` and is passed through unchanged.
            StatusCard(membership, isPaid, lapse)

            // 破冰档入口
            if (icebreaker != null) IcebreakerCard(
                p = icebreaker,
                busy = AppPay.busy,
                // The icebreaker price is enlarged when it equals the chosen tier's price.
                tierHeroPrice = catalog?.products?.firstOrNull { it.id == selectedId }?.amountCents ?: 0L,
                trailing = if (choice.showPicker) {
                    {
                        // Inside the icebreaker card the picker depends only on
                        // `choice.showPicker`, not on login. It shows the resolved channel, or
                        // falls back to the local selection when none resolved.
                        PayChannelPicker(
                            choice.channels,
                            choice.channel ?: selectedChannel,
                            onPickChannel,
                            enabled = !AppPay.busy)
                    }
                } else null,
                onBuy = { buy(icebreaker.id) },
            )

            // —— 权益展示 ——
            SectionTitle("会员权益")
            // 有权益卡片就展示卡片,没有就用文字清单
            val cards = MemberBenefitCards.visible(
                memberBenefitCards,
                cruiseOffered,
                giftShown,
            )
            // Benefit cards, when any remain after filtering by `cruiseOffered` and `giftShown`,
            // replace the plain text list completely.
            if (cards.isNotEmpty()) {
                MemberBenefitCardsGrid(cards)
            } else WtCard(
                padding = 16.dp,
            ) {
                // 权益清单后追加俱乐部权益和赠送权益
                val giftBenefit = GiftGate.benefitLine(giftShown, giftBenefit)
                // `giftBenefitTemp` holds the base list from `benefitsFor`. The gift line is
                // appended later, not included here.
                val giftBenefitTemp = benefitsFor(memberBenefits, cruiseBenefit, alongBenefits)
                // The final order is base lines, then the club line, then the gift line. A club
                // benefit of `"  "` trims to empty and adds no row, and a null gift line adds none
                // either.
                val benefits = giftBenefitTemp +
                    listOfNotNull(clubBenefit.trim().takeIf { it.isNotEmpty() }) +
                    listOfNotNull(giftBenefit)
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // 圆点盒子与首行行高一致,圆点与首行文字垂直居中
                    val px = LocalDensity.current
                    val lineHeight = BENEFIT_LINE_HEIGHT
                    benefits.forEach { text ->
                        Row(verticalAlignment = Alignment.Top) {
                            // The box height is the 22sp line height converted to dp with the
                            // current density, so it follows font scaling. The centered 6dp dot
                            // then lines up with the first text line even when the text wraps.
                            Box(Modifier.height(with(px) { lineHeight.toDp() }), contentAlignment = Alignment.Center) {
                                Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(AppColors.brand))
                            }
                            Spacer(Modifier.width(10.dp))
                            // `weight(1f)` gives the text all the width left after the dot and
                            // spacer, so long benefits wrap instead of overflowing.
                            Text(text, color = AppColors.ink, fontSize = 14.sp, lineHeight = lineHeight,
                                modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            // A paid lifetime member does not see the tier picker or buy button, and gets the
            // lifetime notice instead.
            if (!lifetimeOwned) {
                // —— 档位选择 ——
                SectionTitle("选择方案")
                // A tier gets the cruise marker only when `cruiseOffered` is true and its id is
                // `"yearly"` or starts with `"lifetime"`. Tapping a card only changes
                // `selectedId`, and `selected` is derived again from it.
                tiers.forEach { t ->
                    TierCard(t, selected = t.id == selectedId, cruise = cruiseOffered && (t.id == "yearly" || t.id.startsWith("lifetime")),
                        onClick = { selectedId = t.id })
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // 已登录且需要选择渠道时展示渠道选择
                    if (payable && loggedIn && choice.showPicker) {
                        // The channel picker above the buy button needs all three: the tier is
                        // payable, the user is logged in, and `choice.showPicker` is true.
                        PayChannelPicker(choice.channels,
                            choice.channel ?: selectedChannel,
                            onPickChannel,
                        enabled = !AppPay.busy)
                        Spacer(Modifier.height(4.dp))
                    }
                    when {
                        // The `when` is checked in order, so a payable tier with a logged-out user
                        // gets a login button, never the pay button.
                        payable && !loggedIn -> WildPrimaryButton("登录后购买", onLogin)
                        // The label combines the channel's `buttonLabel` with `selected.price`.
                        // While `AppPay.busy` the text changes and the button is disabled, which
                        // blocks a second purchase during confirmation.
                        payable ->
                            WildPrimaryButton(
                                if (AppPay.busy) "正在确认支付…" else "${(choice.channel ?: PayChannel.WECHAT).buttonLabel} ${selected.price}",
                        onClick = { buy(selected.id) }, enabled = !AppPay.busy)
                        else -> {
                            // This branch covers every non-payable case: no live channel, a
                            // channel not ready, or no remote tiers, whether or not the user is
                            // logged in.
                            WildPrimaryButton("暂不支持在安卓开通", onClick = {}, enabled = false)
                            Text(
                                "会员可在 iPhone 上开通,或使用下方的兑换码;权益跟着账号走,安卓登录同一账号即可使用。",
                                color = AppColors.sub,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
            } else {
                WtCard(
                    containerColor = AppColors.brand.copy(alpha = 0.08f),
                    padding = 14.dp,
                    borderColor = AppColors.brand.copy(alpha = 0.2f),) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("你已是永久会员",
                            style = MaterialTheme.typography.titleMedium,
                            color = AppColors.warn,)
                        Text("以后所有新增的定制服务和免费权益,你都会享有",
                            style = MaterialTheme.typography.bodyMedium,
                            color = AppColors.sub,
                            lineHeight = 22.sp,)
                    }
                }
                // The gift entry opens `GiftCodesScreen` through the early return above, and it
                // appears only here in the lifetime branch.
                if (giftShown)
                    EntryRow(Icons.Filled.CardGiftcard,"赠送给朋友",
                        "永久会员专属的兑换码",
                        onClick = { showGiftCodes = true },)
            }

            // 兑换码入口
            EntryRow(Icons.Filled.Redeem,"使用兑换码","活动 / 客服补偿发放的码",
                onClick = { showRedeem = true },)

            // 未买永久会员时展示订阅披露,否则只展示购买相关协议链接
            if (!lifetimeOwned) {
                // The disclosure describes the same `selected` tier that the buy button would
                // purchase. Its link callback sets `policyDoc`, which opens the `PolicyDialog`
                // further down.
                SubscriptionDisclosure(selected) { policyDoc = it }
            } else {
                PurchasePolicyLinks(onOpen = { doc -> policyDoc = doc })
            }
        }
    }

    // 兑换码弹窗
    if (showRedeem) RedeemDialog(onDismiss = { showRedeem = false },
        onLogin = {
            showRedeem = false
            onLogin()
        })

    // 隐私政策 / 订阅协议正文,浮层展示
    policyDoc?.let { doc -> PolicyDialog(doc = doc, onDismiss = { policyDoc = null }) }

    // 购买完成后:需要刷新时刷新会员状态并返回结果
    PurchaseFlowDialogs(purchaseFlow, membership) {
        // The same `refreshCatalog` flag that gates the catalog refresh also gates this. When it
        // is false, the callback yields false without calling `MembershipStore`.
        if (!refreshCatalog) false else MembershipStore.refresh()
    }
}
