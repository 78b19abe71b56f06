/*
 * AppPay runs a membership purchase: the server creates the order, the WeChat or Alipay SDK is
 * launched with the returned parameters, and the outcome is settled by querying the server's order
 * status. purchase is single-flight through busy. For WeChat it parks a CompletableDeferred in
 * pendingWeChat. onWeChatPayResp completes it with the real code, while onAppResumed completes it
 * with NO_WECHAT_CALLBACK after 2s. Settlement then goes through settleWithoutCallback,
 * confirmUnpaid or pollUntilSettled. The finally block of purchase clears busy, pendingWeChat and
 * resumeCheck so the next purchase starts clean.
 */
package cn.galnevia.app.data

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.diag.DiagPay
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagRequestID
import cn.galnevia.app.ui.common.serverErrorText
import cn.galnevia.app.ui.share.WeChatShare
import com.tencent.mm.opensdk.modelpay.PayReq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 会员支付编排:由服务端下单,微信用返回的 payParams 调起,支付宝用返回的 orderString 调起;
 * 最终结果以服务端订单状态为准
 */
object AppPay {

    /**
     * Preference key under which choose stores the channel's wire value and init reads it back.
     */
    private const val KEY_CHANNEL = "wt_pay_channel"

    /** 回到前台后仍未收到微信 onResp 时用来结束等待的占位码 */
    private const val NO_WECHAT_CALLBACK = Int.MIN_VALUE

    /** 上次选的支付方式(默认微信) */
    var preferred: PayChannel by mutableStateOf(PayChannel.WECHAT)
        private set
    /** onAppResumed 补查计时用的进程级 scope */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** 回到前台后等 2s,onResp 仍未到就以 NO_WECHAT_CALLBACK 结束等待,改走服务端补查 */
    private var resumeCheck: Job? = null

    /**
     * Replaced as a whole by refreshCatalog, and only when the WeChat catalog fetch succeeds.
     */
    var catalogs: PayCatalogs by mutableStateOf(PayCatalogs())
        private set
    /**
     * Compose-observable guard. purchase sets it only after its precondition checks pass, so those
     * early failures leave it untouched.
     */
    var busy: Boolean by mutableStateOf(false)
        private set

    /**
     * Null until init runs. Until then choose changes only the in-memory preference.
     */
    private var prefs: SharedPreferences? = null
    /** 等待微信 onResp 的错误码;purchase 调起微信前建、finally 清 */
    private var pendingWeChat: CompletableDeferred<Int>? = null

    /** 读回上次选的支付方式 */
    fun init(context: Context) {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("galnevia", 0)
        // A missing or unrecognised stored value falls back to WECHAT.
        preferred = PayChannel.fromWire(prefs?.getString(KEY_CHANNEL, null)) ?: PayChannel.WECHAT
    }

    /** 切换支付方式并存为下次默认 */
    fun choose(c: PayChannel) {
        preferred = c
        prefs?.edit()?.putString(KEY_CHANNEL, c.wire)?.apply()
    }

    /** 拉支付目录:微信目录没拿到就保持原样;服务端开了支付宝才拉支付宝目录 */
    suspend fun refreshCatalog() {
        // Any failure or a null body returns early, so the previous catalogs stay in place.
        val wechat = runCatching { Api.service.payProducts("wechat") }.getOrNull() ?: return
        // Alipay is fetched only when the WeChat response's flag is exactly true. A response whose
        // channel is not "alipay" is discarded and stored as null.
        val alipay = if (wechat.channels?.alipay == true) {
            runCatching { Api.service.payProducts("alipay") }.getOrNull()?.takeIf { it.channel == "alipay" }
        } else null
        catalogs = PayCatalogs(wechat, alipay)
    }

    /** 仅测试:直接设置目录 / busy 状态 */
    internal fun debugStage(c: PayCatalogs) { catalogs = c }
    internal fun debugStageBusy(b: Boolean) { busy = b }

    /** 微信支付回调的错误码转到这里 */
    fun onWeChatPayResp(errCode: Int) {
        // complete has no effect once the deferred is done or when nothing is pending. The first
        // code wins: if the resume timer already completed it with the placeholder, a late real
        // errCode is dropped.
        pendingWeChat?.complete(errCode)
    }

    /** 回到前台:还在等微信回调时,2s 后仍没有结果就结束等待;已有结果则不动 */
    fun onAppResumed() {
        val waiting = pendingWeChat ?: return
        if (waiting.isCompleted) return
        // Each resume restarts the 2s window instead of stacking several timers.
        resumeCheck?.cancel()
        resumeCheck = bgScope.launch {
            delay(2_000)
            // No effect if onResp completed the deferred during the delay.
            waiting.complete(NO_WECHAT_CALLBACK)
        }
    }

    /** 单飞:busy 期间直接失败,防重复下单;返回 null 表示支付宝结果应忽略 */
    suspend fun purchase(
        product: String, channel: PayChannel, activity: Activity? = null,
    ): PayOutcome? {
        if (busy) return PayOutcome.Failed("上一笔支付还在进行中")
        if (channel == PayChannel.WECHAT && !WeChatShare.isInstalled()) {
            DiagPay.fail(DiagReason.NOT_INSTALLED)
            return PayOutcome.Failed("没有检测到微信,请先安装微信后再购买")
        }
        // 支付宝需要 activity 才能调起
        if (channel == PayChannel.ALIPAY && activity == null) {
            DiagPay.fail(DiagReason.UNKNOWN)
            return PayOutcome.Failed("下单没成功,请稍后再试")
        }
        busy = true
        // Marks that the SDK was launched and money may have moved. The cancellation handler reads
        // it.
        var sdkRan = false
        try {
            val resp = try {
                // Cancellation is rethrown so it propagates instead of being reported as an order
                // failure.
                Api.service.createPayOrder(CreatePayOrderBody(product, channel.wire))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A diagnostic is recorded only when orderFailure maps the exception to a reason.
                DiagPay.orderFailure(e)?.let { DiagPay.fail(it, DiagRequestID.of(e)) }
                return PayOutcome.Failed(cn.galnevia.app.ui.common.serverErrorText(e) ?: "下单没成功,请检查网络后重试")
            }
            when (channel) {
                PayChannel.WECHAT -> {
                    val pay = resp.payParams ?: run {
                        DiagPay.fail(DiagReason.ORDER_CREATE)
                        return PayOutcome.Failed("下单没成功,请稍后再试")
                    }
                    // extData 带上订单号
                    val result = CompletableDeferred<Int>()
                    // Published before sendPay so an onResp arriving during the launch already has
                    // a target.
                    pendingWeChat = result
                    val req = PayReq().apply {
                        appId = pay.appId
                        partnerId = pay.partnerId
                        prepayId = pay.prepayId
                        packageValue = pay.packageValue
                        nonceStr = pay.nonceStr
                        timeStamp = pay.timeStamp
                        sign = pay.sign
                        extData = resp.outTradeNo
                    }
                    // A false return means WeChat never opened, so sdkRan stays false.
                    if (!WeChatShare.sendPay(req)) {
                        DiagPay.fail(DiagReason.SDK_FAILED)
                        return PayOutcome.Failed("没能打开微信,请稍后再试")
                    }
                    sdkRan = true
                    // 最多等 15 分钟微信回调;超时和其余错误码都按服务端订单状态轮询
                    val code = withTimeoutOrNull(15 * 60 * 1000L) { result.await() }
                    // On the 15-minute timeout code is null: no diagnostic is recorded and the
                    // else branch polls.
                    if (code != null) DiagPay.wechatResp(code)?.let { DiagPay.fail(it) }
                    // For example, -2 gives Cancelled and -1 gives Failed. The placeholder gives a
                    // short check. 0, any other code, or a timeout polls the server.
                    return when (code) {
                        -2 -> PayOutcome.Cancelled()  // 用户取消
                        -1 -> PayOutcome.Failed("微信支付没能完成,请稍后再试")
                        NO_WECHAT_CALLBACK -> settleWithoutCallback(resp.outTradeNo)
                        else -> pollUntilSettled(resp.outTradeNo)
                    }
                }
                PayChannel.ALIPAY -> {
                    val orderString = resp.orderString
                        ?.takeIf { it.isNotBlank() }
                        ?: run {
                            DiagPay.fail(DiagReason.ORDER_CREATE)
                            return PayOutcome.Failed("下单没成功,请稍后再试")
                        }
                    sdkRan = true
                    // activity is non-null here because of the ALIPAY check before busy was set.
                    val verdict = alipayVerdict(AlipayPay.pay(activity!!, orderString))
                    // Settle yields null, which the elvis turns into polling. Ignore returns null
                    // to the caller, and the other verdicts become the client's provisional
                    // outcome.
                    val base = when (verdict) {
                        AlipayVerdict.Settle -> null
                        AlipayVerdict.Cancelled -> PayOutcome.Cancelled()
                        AlipayVerdict.Ignore -> return null
                        AlipayVerdict.NetworkError -> PayOutcome.Failed("网络连接出错,支付没能完成,请检查网络后重试")
                        AlipayVerdict.Failed -> PayOutcome.Failed("支付宝支付没能完成,请稍后再试")
                    } ?: return pollUntilSettled(resp.outTradeNo)
                    val outcome = confirmUnpaid(resp.outTradeNo, base)
                    // 服务端也没收到款时才按客户端结果记诊断
                    if (outcome === base) DiagPay.alipay(verdict)?.let { DiagPay.fail(it) }
                    return outcome
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 已调起支付后被取消:分离刷新一次会员状态
            if (sdkRan) MembershipStore.refreshDetached()
            throw e
        } finally {
            // Runs on every exit from the try, including the early returns after busy was set, so
            // a failed order never leaves busy stuck true.
            resumeCheck?.cancel()
            resumeCheck = null
            pendingWeChat = null
            busy = false
        }
    }

    /** 没有收到微信回调:最多查三次订单,paid 则轮询到开通,closed 则失败 */
    private suspend fun settleWithoutCallback(no: String): PayOutcome {
        // Three queries with 3s gaps, so about 6s of waiting plus request time before giving up.
        repeat(3) { attempt ->
            val status = runCatching { Api.service.payOrder(no) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            when {
                status?.status == "paid" -> return pollUntilSettled(no)
                status?.status == "closed" -> return PayOutcome.Failed("这笔订单已关闭,没有扣款")
            }
            // No wait follows the third attempt.
            if (attempt < 2) delay(3_000)
        }
        return PayOutcome.Failed(
            "没有收到微信的支付结果。已经付款的话会员会自动开通,不用再付;没付款可以重新支付"
        )
    }

    /** 客户端判定未付时向服务端确认:服务端已 paid 则轮询到开通,否则沿用客户端结果 */
    private suspend fun confirmUnpaid(no: String, clientSays: PayOutcome): PayOutcome {
        // A request failure counts as not paid, so the client's verdict stands.
        val status = runCatching { Api.service.payOrder(no) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        return when {
            status?.status == "paid" -> pollUntilSettled(no)
            else -> clientSays
        }
    }

    /**
     * 每 2s 查一次订单,最多 30 次:paid 且权益已开通则刷新会员和目录并返回成功;
     * closed 返回失败;次数用完返回 Pending
     */
    private suspend fun pollUntilSettled(no: String): PayOutcome {
        var lastErr: DiagRequestID? = null  // 最近一次请求失败的句柄,超时上报时附上
        // 30 attempts with a 2s delay after each come to roughly 60s of waiting plus request time
        // before Pending.
        repeat(30) {
            val result = runCatching { Api.service.payOrder(no) }
            val status = result.getOrNull()
            result.exceptionOrNull()?.let {
                if (it is CancellationException) throw it
                // Kept only until a later request returns a status, so Pending carries the error
                // only when no status followed it.
                lastErr = DiagRequestID.of(it)
            }
            if (status != null) {
                lastErr = null  // 拿到真实状态,清掉之前的错误
                // Paid alone is not enough. A paid order whose rights are not yet granted keeps
                // polling.
                if (status.status == "paid" && status.granted) {
                    // The refreshed membership is carried in the Success outcome. refreshCatalog
                    // then reloads the catalog.
                    val z = MembershipStore.refresh()
                    refreshCatalog()
                    val success = PayOutcome.Success("支付成功,会员权益已生效", z)
                    DiagPay.report(success)
                    return success
                }
                if (status.status == "closed") return PayOutcome.Failed("这笔订单已关闭,没有扣款")
            }
            // The delay also runs after the final attempt, before Pending is returned.
            delay(2_000)
        }
        val pending = PayOutcome.Pending()
        DiagPay.report(pending, lastErr)
        return pending
    }
}
