package cn.galnevia.app.data

import java.time.OffsetDateTime

/** 单个商品是否仍可购买：仅当 `expiresAt` 存在且已到期（<= nowMs）时不可购；
 *  无 `expiresAt`（null）或未到期一律可购。`expiresAt` 按 ISO 8601 用 [OffsetDateTime]
 *  解析为毫秒比较；解析失败一律按"可购"兜底。 */
fun PayProduct.isOpenAt(nowMs: Long): Boolean {
    val exp = expiresAt ?: return true
    // A timestamp without a zone offset fails to parse and so stays purchasable.
    val expMs = runCatching {
        java.time.OffsetDateTime.parse(exp).toInstant().toEpochMilli()
    }.getOrNull() ?: return true
    // Strict comparison: an expiry equal to nowMs already counts as closed, e.g. 1000 vs 1000
    // returns false.
    return expMs > nowMs
}

// ── 限定惊喜 (icebreaker) ─────────────────────────────────────────
// 仅在 channelReady + 已登录 + 未付 时，取目录中第一条 kind=="icebreaker" 的商品；
// 该商品未过期才返回，否则返回 null。nowMs 由调用方传入。
fun PayProductsResp?.icebreakerOffer(loggedIn: Boolean, isPaid: Boolean, nowMs: Long): PayProduct? {
    if (this == null || !loggedIn || !channelReady || isPaid) return null
    // If the first icebreaker has expired, later icebreaker entries are not tried.
    return products.firstOrNull { it.kind == "icebreaker" }?.takeIf { it.isOpenAt(nowMs) }
}

// ── 通道决议 ──
/** 按偏好决议通道；决议出通道时取该通道的目录，取不到（或无通道）则依次退到 `wechat`、`alipay`。 */
fun PayCatalogs.choice(preferred: PayChannel): PayChoice {
    val channel = resolve(preferred)
    return PayChoice(
        channels = available,
        channel = channel,
        catalog = channel?.let { of(it) } ?: wechat ?: alipay,
    )
}

// ── 支付宝 SDK 回执 resultStatus → 回写动作 ─────────────────────────────────
/** 把支付宝 SDK 的 `resultStatus`（去首尾空白后）映射为回写动作（不发请求）。`resultStatus` 可为 null；
 *  缺失/不识别码 → [AlipayVerdict.Failed]。映射：
 *  - 9000 / 8000 / 6004 → [AlipayVerdict.Settle]
 *  - 6001 → [AlipayVerdict.Cancelled]
 *  - 6002 → [AlipayVerdict.NetworkError]
 *  - 5000 → [AlipayVerdict.Ignore]
 *  - 其它 → [AlipayVerdict.Failed] */
fun alipayVerdict(resultStatus: String?): AlipayVerdict = when (resultStatus?.trim()) {
    "9000", "8000", "6004" -> AlipayVerdict.Settle
    "6001" -> AlipayVerdict.Cancelled
    "6002" -> AlipayVerdict.NetworkError
    "5000" -> AlipayVerdict.Ignore
    else -> AlipayVerdict.Failed
}
