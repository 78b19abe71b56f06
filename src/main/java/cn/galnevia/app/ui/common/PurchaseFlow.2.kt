/*
 * Puts a two-step paid purchase into Compose: rememberPurchaseFlow builds one PurchaseFlow for
 * each composition scope, and PurchaseFlowDialogs draws whatever that flow currently exposes. The
 * flow gets getter lambdas instead of values, so it reads the latest channel, membership, paid
 * flag and result callback whenever it runs. A non-null pending shows a confirm dialog whose
 * buttons call confirmPending or cancelPending. A non-null outcome shows a result dialog whose
 * button or dismissal calls acknowledge. On success that dialog keeps retrying a membership
 * refresh and rebuilds its benefit lines when the refresh succeeds.
 */
package cn.galnevia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.PayChannel
import cn.galnevia.app.data.PayOutcome
import cn.galnevia.app.data.purchaseSuccessLines
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.delay

/** 成功弹窗补刷会员状态的间隔与次数。 */
private const val LATE_REFRESH_GAP_MS = 2_000L
/**
 * With these values a success dialog waits 2 s before each of at most 5 refresh attempts, so it
 * stops trying about 10 s after it appears if no attempt returns true.
 */
private const val LATE_REFRESH_TRIES = 5

/**
 * 记住一个付款购买流程:二次确认 → 拉支付 → 按结果出弹窗。onResult 用不上时传默认空实现。
 */
@Composable
fun rememberPurchaseFlow(
    channel: PayChannel?,
    membership: Membership,
    paid: Boolean,
    onResult: (PayOutcome) -> Unit = {},
    seed: PendingPurchase? = null,
    outcome: PayOutcome? = null,
): PurchaseFlow {
    // This scope is the remember key and goes to the flow; Compose cancels it when this call site
    // leaves composition.
    val scope = rememberCoroutineScope()
    // This is resolved on every composition, but the lambda below keeps only the first value,
    // because the remember block runs once.
    val activity = LocalContext.current.findActivity()
    // 流程跨协程、跨挂起点运行,渠道/会员/开关每次都取当前值,而不是创建时的旧值。
    val channelRef = rememberUpdatedState(channel)
    val membershipRef = rememberUpdatedState(membership)
    val paidRef = rememberUpdatedState(paid)
    // onResult 同样取最新一份,避免调用到旧的回调。
    val onResultRef = rememberUpdatedState(onResult)
    // This is keyed only on `scope`. `seed`, `outcome` and `activity` are captured once, on
    // first creation, and later values passed in do not rebuild the flow.
    return remember(scope) {
        // seed and outcome only set the flow's starting pending request and outcome; changing them
        // later has no effect on an existing flow.
        PurchaseFlow(
            scope = scope,
            channel = { channelRef.value },
            activity = { activity },
            membership = { membershipRef.value },
            paid = { paidRef.value },
            onAcknowledged = { onResultRef.value(it) },
            initialConfirm = seed,
            initialOutcome = outcome,
        )
    }
}

/**
 * 付款购买流程的确认 + 结果弹窗(二次确认 → 拉支付 → 按结果出弹窗)。
 * 入口只负责持有 flow(rememberPurchaseFlow)并在按钮上调 flow.requestPurchase,其余全在这里收口。
 * lateRefresh 用于支付成功后补刷会员状态,默认走 MembershipStore.refresh。
 */
@Composable
fun PurchaseFlowDialogs(
    flow: PurchaseFlow,
    membership: Membership,
    lateRefresh: suspend () -> Boolean = { MembershipStore.refresh() },
) {
    // Tapping outside the dialog and pressing the cancel button both call cancelPending, so both
    // close the request the same way.
    flow.pending?.let { p ->
        // 回调用 remember 保持稳定引用。
        val onDismiss = remember(flow) { flow::cancelPending }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                val onConfirm = remember(flow) { flow::confirmPending }
                TextButton(onClick = onConfirm) { Text("确认购买") }
            },
            dismissButton = {
                val onCancel = remember(flow) { flow::cancelPending }
                TextButton(onClick = onCancel) { Text("取消") }
            },
            title = { Text(p.confirm.title) },
            text = {
                Text(
                    p.confirm.body,
                    color = AppColors.Ink,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            },
        )
    }
    // This is checked separately from pending, so if both are non-null, both dialogs are composed.
    flow.outcome?.let { o ->
        val onAcknowledge = remember(flow) { flow::acknowledge }
        // The benefit lines use the membership passed to PurchaseFlowDialogs, not the flow's own
        // membership getter.
        PurchaseOutcomeDialog(o, membership, lateRefresh, onOk = onAcknowledge)
    }
}

/** 支付结果弹窗:成功列出权益行,取消/失败/确认中给出提示。 */
@Composable
private fun PurchaseOutcomeDialog(
    outcome: PayOutcome,
    membership: Membership,
    lateRefresh: suspend () -> Boolean,
    onOk: () -> Unit,
) {
    // One OK button is shared by every branch, and each dialog's dismiss callback is also onOk, so
    // tapping outside acknowledges the result too.
    val ok: @Composable () -> Unit = { TextButton(onClick = onOk) { Text("我知道了") } }
    when (outcome) {
        is PayOutcome.Success -> {
            // 刷新状态跟着 outcome 重置。
            val refreshed = remember(outcome) { mutableStateOf(outcome.refreshed) }
            // 尚未刷新成功时按间隔补刷,最多 LATE_REFRESH_TRIES 次。
            LaunchedEffect(outcome) {
                // Example: the outcome arrives with refreshed false, and the loop calls
                // lateRefresh every 2 s; if the third call returns true, the loop ends after about
                // 6 s with tries at 3. If outcome.refreshed is already true, the loop never runs.
                // A new outcome restarts the effect, and leaving composition cancels the pending
                // delay.
                var tries = 0
                while (!refreshed.value && tries < LATE_REFRESH_TRIES) {
                    delay(LATE_REFRESH_GAP_MS)
                    // Writing refreshed causes a recomposition, which recomputes lines with the
                    // new flag.
                    if (lateRefresh()) refreshed.value = true
                    tries++
                }
            }
            // 权益行随 refreshed 的当前值更新。
            val lines = purchaseSuccessLines(
                membership, refreshed.value, System.currentTimeMillis() / 1000,
            )
            // The current time in seconds is read only when this branch recomposes, so the lines
            // do not change with the clock on their own.
            AlertDialog(
                onDismissRequest = onOk,
                confirmButton = ok,
                icon = { Icon(Icons.Filled.CheckCircle, null, tint = AppColors.Brand) },
                title = { Text("支付成功") },
                text = {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The first line is styled as a headline (16 sp, semibold, Ink) and every
                        // later line as smaller Sub-colored detail; an empty list leaves just the
                        // icon and title.
                        lines.forEachIndexed { i, line ->
                            Text(
                                line,
                                color = if (i == 0) AppColors.Ink else AppColors.Sub,
                                fontSize = if (i == 0) 16.sp else 13.sp,
                                fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                },
            )
        }
        is PayOutcome.Cancelled ->
            NoticeDialog("已取消支付", "这笔没有扣款", onOk, ok)
        is PayOutcome.Failed ->
            NoticeDialog("支付没有完成", outcome.message, onOk, ok)
        is PayOutcome.Pending ->
            NoticeDialog("支付结果确认中", "稍后在会员页查看,请不要重复支付", onOk, ok)
    }
}

/** 非成功结果共用的提示弹窗:只有标题和正文,不加图标不加权益行。 */
@Composable
private fun NoticeDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
) {
    // In this file, both the dismiss callback and the button's click go to the same onOk.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        title = { Text(title) },
        text = {
            Text(
                body,
                color = AppColors.Ink,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        },
    )
}
