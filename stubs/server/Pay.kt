/*
 * Stand-in for the GalneVia backend's billing and membership (v1/pay/…, v1/me/membership,
 * v1/me/gift-codes, v1/redeem, v1/me/icebreaker/open, v1/referral/install). A plain stand-in:
 * products are listed and orders created, but no payment ever reaches this machine, so every
 * order stays unpaid and membership stays free. Only a test may make an account paid
 * (it writes User.memberUntil); no code redeems and no trial opens.
 */
package stubs.server

class Order(val no: String, val userId: String, val product: String, val channel: String, val amountCents: Long) {
    val createdAt = now()
}

object Pay {
    val orders = linkedMapOf<String, Order>()

    /** id, name, price text, cents, days. */
    val products = listOf(
        listOf("monthly", "月度会员", "¥18", 1800L, 31),
        listOf("yearly", "年度会员", "¥128", 12800L, 366),
    )
}

fun Router.payCalls() {
    get("v1/pay/products") { r ->
        val channel = r.q("channel") ?: "wechat"
        j(
            "channel" to channel, "channelReady" to (channel == "wechat" || channel == "alipay"),
            "products" to Pay.products.map {
                j("id" to it[0], "kind" to "tier", "name" to it[1], "price" to it[2], "amountCents" to it[3], "days" to it[4],
                    "recommended" to (it[0] == "yearly"))
            },
            "channels" to j("wechat" to true, "alipay" to true),
        )
    }

    post("v1/pay/orders") { r ->
        val p = Pay.products.firstOrNull { it[0] == r.need("product") } ?: throw ApiError(400, "bad_request", "没有这个商品")
        val channel = r.need("channel")
        if (channel != "wechat" && channel != "alipay") throw ApiError(400, "bad_request", "不支持的支付方式")
        val o = Order("GV" + System.currentTimeMillis() + Db.digits(4), r.user.id, p[0] as String, channel, p[3] as Long)
        Pay.orders[o.no] = o
        StubServer.log("order ${o.no} created (${o.product}, $channel); it stays unpaid")
        j(
            "outTradeNo" to o.no, "product" to o.product, "amountCents" to o.amountCents, "channel" to channel,
            // Launch parameters for the payment SDK; no payment service stands behind them.
            "payParams" to if (channel == "wechat") j(
                "appId" to "stub", "partnerId" to "stub", "prepayId" to "prepay_${o.no}", "packageValue" to "Sign=WXPay",
                "nonceStr" to Db.code(16), "timeStamp" to (System.currentTimeMillis() / 1000).toString(), "sign" to "unsigned",
            ) else null,
            "orderString" to if (channel == "alipay") "out_trade_no=${o.no}&total_amount=${o.amountCents / 100.0}" else null,
        )
    }

    get("v1/pay/orders/{no}") { r ->
        val o = Pay.orders[r.p("no")]?.takeIf { it.userId == r.user.id } ?: throw notFound("订单")
        j("outTradeNo" to o.no, "status" to "unpaid", "granted" to false)
    }

    get("v1/me/membership") { r ->
        val u = r.user
        if (u.isMember()) j("tier" to "member", "expiresAt" to u.memberUntil, "isPaid" to true, "giftEligible" to true)
        else j("tier" to "free", "isPaid" to false, "lapsed" to null)
    }

    get("v1/me/gift-codes") { r -> j("eligible" to r.user.isMember(), "items" to emptyList<Any>()) }

    post("v1/redeem") { r ->
        r.need("code")
        // No code was ever issued here, so none redeems.
        throw ApiError(400, "redeem_invalid", "兑换码无效或已被使用")
    }

    post("v1/me/icebreaker/open") { _ -> j("eligible" to false) }

    post("v1/referral/install", Auth.OPTIONAL) { r ->
        r.need("installId")
        // No invite link click is known for any install here.
        j("inviteCode" to "")
    }
}
