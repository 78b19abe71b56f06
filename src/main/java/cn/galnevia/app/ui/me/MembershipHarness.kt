/*
 * Builds Compose test harnesses that render the membership, offline-map, cold-cache and paywall
 * screens from fake data picked by a string `kind`. Each harness maps `kind` to a Membership,
 * either built directly or decoded from a server-shaped JSON string by serverShape. It maps `kind`
 * to fake catalogs from payCatalogs and fullCatalog, derives paidAt and visibleLapse from a single
 * captured instant, and passes the results to the real screen. RemoteConfig's gift settings,
 * AppPay's busy stage and MembershipStore's cache are process-wide state that these harnesses
 * write. The cold-cache check takes two launches: one with a seed, then one without.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PayCatalogs
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayChannelFlags
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.PayProduct
import cn.galnevia.app.data.PayProductsResp
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.paidAt
import cn.galnevia.app.data.repurchaseConfirm
import cn.galnevia.app.data.visibleLapse
import cn.galnevia.app.ui.common.PaywallSheet
import cn.galnevia.app.ui.common.PendingPurchase
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.theme.AppColors

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Drives the full membership screen off explicit fakes selected by `kind` — no network, no ViewModel.
 * An unknown `kind` falls back to the free state with an empty catalog. */

@Composable
fun MembershipHarness(kind: String) {
    // Stage the gift config once per kind
    remember(kind) {
        // Gift is enabled for every kind starting with "gift" except "giftnoredeem"; only "gift"
        // and "giftnodata" get the gift text. Keying remember on kind runs this once per kind
        // instead of on every recomposition.
        RemoteConfig.debugSetGift(kind.startsWith("gift") && kind != "giftnoredeem", if (kind == "gift" || kind == "giftnodata") "永久会员附赠 3 张会员兑换码,可转赠朋友" else "")
        true
    }
    // Captured once so the relative expiresAt values, nowSec and the lapse check all use the same
    // instant.
    val now = OffsetDateTime.now()
    // The lapsed* kinds go through serverShape so the lapsed block is parsed by the real decoder.
    // Repurchase and buy-failure kinds hold a paid member expiring 40 days out, and lapsedlocal*
    // kinds expired one hour ago.
    val membership = when (kind) {
        "lifetime" -> Membership(tier = "lifetime", isPaid = true, earlyBird = true)
        "member" -> Membership(tier = "member", expiresAt = OffsetDateTime.now().plusDays(203).toString(), isPaid = true, autoRenew = false)
        "repayyearly", "repaymonthly", "repaylifetime", "buycancel", "buyoklate", "buyfail" -> Membership(tier = "member", expiresAt = now.plusDays(40).toString(), isPaid = true, autoRenew = false)
        "lapsedlocalautorenew" -> Membership(tier = "member", expiresAt = now.minusHours(1).toString(), isPaid = true, autoRenew = true, expiryKind = "subscription")
        // Locally expired: cached membership whose expiresAt is already in the past
        "lapsedlocal" -> Membership(tier = "member", expiresAt = now.minusHours(1).toString(), isPaid = true, autoRenew = false, expiryKind = "icebreaker")
        "lapsedsub" -> lapsedFree("subscription", now)
        "lapsedsubloggedout" -> lapsedFree("subscription", now)
        "lapsedgift" -> lapsedFree("redeem", now)
        // Server payload without a lapsed block
        "lapsedwithheld" -> serverShape(null)
        "lapsedother" -> lapsedFree("", now)
        "gift", "giftnoredeem" -> Membership(tier = "lifetime", isPaid = true, giftEligible = true)
        "giftnodata" -> Membership(tier = "lifetime", isPaid = true)
        "buyok" -> Membership(tier = "member", expiresAt = now.plusDays(71).toString(), isPaid = true, autoRenew = false)
        "buyoklifetime" -> Membership(tier = "lifetime", isPaid = true)
        else -> Membership.free
    }
    // "seats0" gives a count of zero and "noseats" gives null, so the two cases can be told apart;
    // every other kind shows 137.
    val seatsLeft: Int? = when (kind) { "seats0" -> 0; "noseats" -> null; else -> 137 }
    // Only "benefitsserver" and "guide" supply a benefit list; the lists differ in their daily
    // limits, and every other kind passes an empty list.
    val benefits: List<String> = when (kind) {
        "benefitsserver" -> listOf("约伴对讲(会员发起,全队可用)", "离线底图(进山没信号也能看地图)", "造路不限次(免费每天 3 次)", "会员身份标", "摩托合规导航每天 25 次、复刻每天 30 次(免费每天导航 2 次、复刻 1 次)")
        "guide" -> listOf("约伴对讲(会员发起,全队可用)", "离线底图(进山没信号也能看地图)", "造路不限次(免费每天 1 次)", "会员身份标", "摩托合规导航、复刻每天各 20 次(免费每天导航 2 次、复刻 1 次)")
        else -> emptyList()
    }
    // Initial tier: "repaymonthly" gives monthly, "repaylifetime" gives lifetime.early, "seats0",
    // "early" and "noseats" give lifetime, and everything else gives yearly.
    val period = when (kind) { "repaymonthly" -> "monthly"; "repaylifetime" -> "lifetime.early"; "seats0", "early", "noseats" -> "lifetime"; else -> "yearly" }
    // The outcome is handed to the screen as already present; "buyoklate" differs from "buyok"
    // only in the Success flag (false instead of true), and kinds not listed get no outcome.
    val attachedAfterBuy = when (kind) { "buyok" -> PayOutcome.Success("支付成功,会员权益已生效", true); "buyoklifetime" -> PayOutcome.Success("支付成功,会员权益已生效", true); "buyoklate" -> PayOutcome.Success("支付成功,会员权益已生效", false); "buyfail" -> PayOutcome.Failed("支付宝支付没能完成,请稍后再试"); "buycancel" -> PayOutcome.Cancelled(); "paypending" -> PayOutcome.Pending(); else -> null }
    // Alipay is preselected only for the four Alipay-related kinds.
    val payChannel = if (kind in setOf("payali", "paybusy", "paypending", "payalionly")) PayChannel.ALIPAY else PayChannel.WECHAT
    // Busy pay stage is process-wide, so reset it when the harness leaves
    DisposableEffect(kind) {
        // Only "paybusy" stages the busy state; the onDispose reset keeps later screens in the
        // same process from inheriting it.
        AppPay.debugStageBusy(kind == "paybusy")
        onDispose { AppPay.debugStageBusy(false) }
    }
    // Derived from the same `now`, so an expiry one hour in the past compares as already passed.
    val nowSec = now.toEpochSecond()
    // The same value feeds both isPaid and paidNow, so the header and the lapse check agree.
    val headerPaidAt = membership.paidAt(nowSec)
    // Repurchase and buy kinds reuse the "wxon" catalog; other kinds pass through to payCatalogs,
    // which returns an empty PayCatalogs for any kind it does not match. The `!!` holds because
    // "wxon" always sets wechat.
    val catalogs = when (kind) {
        // Tier products only, with the early-bird badge on lifetime.early
        "guide" -> payCatalogs("wxon", now).wechat!!.let { wechat ->
            PayCatalogs(wechat = wechat.copy(products = wechat.products.filter { it.kind == "tier" }.map { p -> if (p.id == "lifetime.early") p.copy(badge = "早鸟") else p }))
        }
        else -> payCatalogs(if (kind.startsWith("repay") || kind.startsWith("buy")) "wxon" else kind, now)
    }
    // Repurchase kinds open straight into the confirm step for the matching product
    val pendingPurchase = if (kind.startsWith("repay")) {
        // "repaylifetime" falls to lifetime.early. If that id is absent from the wechat catalog or
        // repurchaseConfirm returns null, pendingPurchase is null and the screen opens without the
        // confirm step.
        val periodId = when (kind) { "repaymonthly" -> "monthly"; "repayyearly" -> "yearly"; else -> "lifetime.early" }
        catalogs.wechat?.products?.firstOrNull { it.id == periodId }?.let { product ->
            repurchaseConfirm(membership, headerPaidAt, product, nowSec)?.let { PendingPurchase(product, it) }
        }
    } else null
    // loggedIn is false only for "lapsedsubloggedout", so only that kind differs from "lapsedsub"
    // in the lapse passed here.
    MembershipScreen(
        membership = membership,
        isPaid = headerPaidAt,
        onBack = {},
        earlyBirdSeatsLeft = seatsLeft,
        memberBenefits = benefits,
        initialTier = period,
        lapse = membership.visibleLapse(loggedIn = kind != "lapsedsubloggedout", paidNow = headerPaidAt, nowEpochSec = nowSec),
        catalogs = catalogs,
        channel = payChannel, outcome = attachedAfterBuy,
        purchase = pendingPurchase,
        refreshCatalog = false,
    )
}

/**
 * Produces a free membership whose lapsed block expired nine days before `now`.
 */
private fun lapsedFree(kind: String, now: OffsetDateTime): Membership = serverShape(kind to now.minusDays(9))

/** Builds a free membership by decoding a server-shaped JSON payload, optionally carrying a lapsed block. */
private fun serverShape(lapsed: Pair<String, OffsetDateTime>?): Membership {
    // Six fractional digits plus an XXX offset, for example `.123456+08:00`, with a fixed locale.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.ROOT)
    // The same instant is shifted to Asia/Shanghai, so a UTC time of 00:00 is written as 08:00
    // with a +08:00 suffix.
    val lapsedJson = lapsed?.let { (kind, at) ->
        ",\"lapsed\":{\"kind\":\"$kind\",\"expiredAt\":\"${at.atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(formatter)}\"}"
    }
    // With a null lapsedJson nothing is appended, so the payload has no lapsed key at all; this is
    // the "withheld" case.
    val json = "{\"tier\":\"free\",\"expiresAt\":null,\"isPaid\":false,\"autoRenew\":false,\"earlyBird\":false,\"icebreaker\":{\"eligible\":false,\"expiresAt\":null},\"sandboxPurchase\":false,\"testTools\":false${lapsedJson ?: ""}}"
    // Decoding through Api.json runs the app's own parser rather than the constructor defaults.
    return Api.json.decodeFromString(Membership.serializer(), json)
}

/** Renders the offline map screen with the lapse derived from the seeded `kind`
 *  (sub / withheld / local / other; anything else is a lapsed redeem membership). */
@Composable
fun OfflineMapLapsedHarness(kind: String) {
    val now = OffsetDateTime.now()
    // "sub", "withheld", "local" and "other" mirror the membership harness cases; any other kind,
    // including "redeem", yields a lapsed redeem membership.
    val membership = when (kind) {
        "sub" -> lapsedFree("subscription", now)
        "withheld" -> serverShape(null)
        "local" -> Membership(tier = "member", expiresAt = now.minusHours(1).toString(), isPaid = true, autoRenew = false, expiryKind = "icebreaker")
        "other" -> lapsedFree("", now)
        else -> lapsedFree("redeem", now)
    }
    val nowSec = now.toEpochSecond()
    // loggedIn is fixed to true, and paidAt is evaluated against the same nowSec used for the
    // lapse.
    OfflineMapScreen(onBack = {}, onOpenMembership = {}, lapsed = membership.visibleLapse(loggedIn = true, paidNow = membership.paidAt(nowSec), nowEpochSec = nowSec))
}

/** With a `kind`, seeds the membership cache with an hour-expired membership and shows a confirmation;
 *  without one, renders the membership screen from whatever the store currently holds. */
@Composable
fun MembershipColdCacheHarness(kind: String?) {
    // First launch with a kind seeds the cache and stops; a second launch without one reads that
    // cache back as a cold start.
    if (kind != null) {
        // Set one hour in the past, so every seeded membership is already expired when read back.
        val skew = OffsetDateTime.now().minusHours(1)
        val seeded = when (kind) {
            "sub" -> Membership(tier = "member", expiresAt = skew.toString(), isPaid = true, autoRenew = false, expiryKind = "subscription")
            "sub-autorenew" -> Membership(tier = "member", expiresAt = skew.toString(), isPaid = true, autoRenew = true, expiryKind = "subscription")
            // Older shape without lastPaymentChannel
            "oldserver" -> Membership(tier = "member", expiresAt = skew.toString(), isPaid = true, autoRenew = false)
            else -> Membership(tier = "member", expiresAt = skew.toString(), isPaid = true, autoRenew = false, expiryKind = "redeem")
        }
        // Writes to the process-wide MembershipStore instead of rendering the screen.
        MembershipStore.debugSeedCache(seeded)
        Column(modifier = Modifier.fillMaxSize().background(AppColors.bg), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenHeader("会员缓存已写入($kind)", onBack = {}); Text("不带 seed 再起一次 `--es shot membershipcoldcache`,看冷启动读缓存的结算结果。", color = AppColors.sub, modifier = Modifier.padding(16.dp))
        }
    } else {
        // Whatever the store holds is used, including anything left by an earlier seeded run.
        val membership = MembershipStore.membership
        // Epoch seconds, truncated by integer division, as paidAt and visibleLapse expect.
        val now = System.currentTimeMillis() / 1000
        MembershipScreen(membership = membership, isPaid = membership.paidAt(now), onBack = {}, earlyBirdSeatsLeft = 137, lapse = membership.visibleLapse(loggedIn = true, paidNow = membership.paidAt(now), nowEpochSec = now))
    }
}

/** Fake pay catalogs per `kind`; the icebreaker product expires at [icebreakerExp]. */
fun payCatalogs(kind: String, now: OffsetDateTime, icebreakerExp: OffsetDateTime = now.plusHours(51)): PayCatalogs {
    // A disabled channel carries a fixed "not opened" notice, and an enabled one carries null.
    fun resp(channel: String, enabled: Boolean, flags: PayChannelFlags, products: List<PayProduct>) =
        PayProductsResp(channel, enabled, if (enabled) null else "支付通道未开通", products, flags)

    // `all` puts the icebreaker trial first, followed by the three tiers; `tiers` drops the trial.
    val all = fullCatalog(icebreakerExp)
    val tiers = all.filter { it.kind == "tier" }
    return when (kind) {
        "payalionly" -> {
            // Both responses share one flags value. WeChat is disabled and lists tiers only, while
            // Alipay is enabled with the trial included.
            val flags = PayChannelFlags(false, true)
            PayCatalogs(resp("wechat", false, flags, tiers), resp("alipay", true, flags, all))
        }
        "wxon" -> PayCatalogs(wechat = resp("wechat", true, PayChannelFlags(true, false), all))
        "wxoff" -> PayCatalogs(wechat = resp("wechat", false, PayChannelFlags(false, false), tiers))
        "payali", "payboth", "paybusy", "paypending", "icebreakerboth" -> {
            // Both channels are enabled with the full catalog and identical flags.
            val flags = PayChannelFlags(true, true)
            PayCatalogs(resp("wechat", true, flags, all), resp("alipay", true, flags, all))
        }
        else -> PayCatalogs()
    }
}

private fun fullCatalog(icebreakerExp: OffsetDateTime): List<PayProduct> {
    // Renames subtitle to sub and description to disclosure on the built PayProduct.
    fun p(
        id: String, kind: String, title: String, price: String, days: Int, subtitle: String,
        badge: String? = null, recommended: Boolean = false, description: String, expiresAt: String? = null,
    ) = PayProduct(id, kind, title, price, days = days, sub = subtitle, badge = badge, recommended = recommended, disclosure = description, expiresAt = expiresAt)

    // Days are 366, 0 for the lifetime buyout, and 31. The lifetime badge is fixed text and does
    // not follow any seat count.
    val tiers = listOf(
        p("yearly", "tier", "年卡", "¥198", 366, "约 ¥16.5/月", "推荐", true,
            "年卡:¥198 一次性付款,会员有效期 366 天,到期不自动续费。"),
        p("lifetime.early", "tier", "终身买断", "¥298", 0, "一次买断 · 永久权益", "早鸟 · 剩余 137 份",
            description = "终身买断:¥298 一次性买断,不自动续费。"),
        p("monthly", "tier", "月卡", "¥28.8", 31, "有效期 31 天",
            description = "月卡:¥28.8 一次性付款,会员有效期 31 天,到期不自动续费。"),
    )
    // The trial's expiresAt defaults to 51 hours after `now`; PaywallHarness passes five minutes
    // ago to show an expired trial.
    return listOf(
        p("icebreak7", "icebreaker", "野径会员 7 天体验", "¥9.9", 7, "全部会员权益",
            description = "野径会员 7 天体验:¥9.9 一次性付款,7 天全部会员权益,到期自动结束,不会续费。",
            expiresAt = icebreakerExp.toString()),
    ) + tiers
}

/** Drives the purchase sheet off fakes. "wxoff" has wechat disabled; "icebreaker" and "buyok" use the
 *  wechat catalog; "icebreakerexpired" has an already expired trial; "payali", "payboth" and "paypending"
 *  offer both channels; anything else gets an empty catalog. */

@Composable
fun PaywallHarness(kind: String) {
    val now = OffsetDateTime.now()
    // "payali" and "paypending" reuse the "payboth" catalog, so Alipay is offered beside WeChat.
    val catalogs = when (kind) {
        "icebreaker", "buyok" -> payCatalogs("wxon", now)
        "payali", "payboth", "paypending" -> payCatalogs("payboth", now)
        "wxoff" -> payCatalogs("wxoff", now)
        "icebreakerexpired" -> payCatalogs("wxon", now, now.minusMinutes(5))
        else -> PayCatalogs()
    }
    val payChannel = if (kind == "payali" || kind == "paypending") PayChannel.ALIPAY else PayChannel.WECHAT
    // Only "paypending" and "buyok" start with an outcome shown.
    val demoOutcome = if (kind == "paypending") PayOutcome.Pending() else if (kind == "buyok") PayOutcome.Success("支付成功,会员权益已生效", true) else null
    val stubChannel = kind.isNotEmpty()
    val attachedAfterDemo = kind == "buyok"
    // "buyok" pairs its success outcome with a member expiring seven days out; other kinds use the
    // free membership.
    val membership = if (kind == "buyok") Membership(tier = "member", expiresAt = now.plusDays(7).toString(), isPaid = true) else Membership.free
    Box(Modifier.fillMaxSize().background(AppColors.bg), contentAlignment = Alignment.TopStart) {
        // Shown at the top-left of a full-screen box with live set to false and no-op callbacks.
        PaywallSheet(
            feature = "离线底图",
            onUpgrade = {}, onDismiss = {},
            catalogs = catalogs,
            channel = payChannel,
            outcome = demoOutcome,
            membership = membership,
            live = false,
        )
    }
}
