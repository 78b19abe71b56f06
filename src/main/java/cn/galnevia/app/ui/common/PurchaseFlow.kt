/*
 * Runs a purchase through Compose state. start either parks the product in pending when
 * repurchaseConfirm returns a prompt, or pays at once via go. go launches AppPay.purchase on scope
 * and stores its result in outcome. confirmPending and cancelPending resolve a parked request, and
 * acknowledge clears outcome before handing it to onAcknowledged. Channel, activity, membership
 * and paid status are read through lambdas at each call, not at construction.
 */
package cn.galnevia.app.ui.common

import android.app.Activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.AppPay
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.PayProduct
import cn.galnevia.app.data.repurchaseConfirm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 支付控制器——发起 → 平台支付 → 结论，与具体档位无关。
 *
 *  · [start] 先过同产品重购确认，再发起支付；
 *  · [outcome] 非空即代表一笔支付有结论，由 UI 提示并 [acknowledge]；
 *  · [onAcknowledged] 是 [acknowledge] 后对结论的处置钩子。
 *
 * [initialConfirm]/[initialOutcome] 为初始状态。
 */
class PurchaseFlow(
    private val scope: CoroutineScope,
    private val channel: () -> PayChannel?,
    private val activity: () -> Activity?,
    private val membership: () -> Membership,
    private val paid: () -> Boolean,
    private val onAcknowledged: (PayOutcome) -> Unit,
    initialConfirm: PendingPurchase?,
    initialOutcome: PayOutcome?,
) {
    var pending by mutableStateOf<PendingPurchase?>(initialConfirm)
        private set
    var outcome by mutableStateOf<PayOutcome?>(initialOutcome)
        private set

    /** 发起购买：先过同产品重购确认，再直接开平台支付。 */
    fun start(product: PayProduct) {
        if (AppPay.busy) return // 同一时间只允许一笔支付
        val repurchase = repurchaseConfirm(
            membership(), paid(), product, System.currentTimeMillis() / 1000,
        )
        if (repurchase != null) pending = PendingPurchase(product, repurchase) else go(product)
    }

    /** 支付结论"确定"——消化结论并交给 [onAcknowledged] 处置。 */
    internal fun acknowledge() {
        // Acknowledging when there is no outcome does nothing, so onAcknowledged runs at most once
        // per result.
        val current = outcome ?: return
        outcome = null
        onAcknowledged(current)
    }

    internal fun cancelPending() { pending = null }

    internal fun confirmPending() {
        val current = pending ?: return
        pending = null
        go(current.product)
    }

    private fun go(product: PayProduct) {
        val ch = channel() ?: return // 支付通道未就绪则不发起
        scope.launch {
            // Clearing outcome first hides any earlier result while paying; a null result from
            // purchase leaves outcome null.
            outcome = null
            outcome = AppPay.purchase(product.id, ch, activity()) ?: return@launch
        }
    }
}
