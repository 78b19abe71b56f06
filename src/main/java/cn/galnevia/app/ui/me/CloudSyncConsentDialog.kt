/*
 * Asks whether rides may be synced to the cloud; the policy name in the body opens the full
 * privacy policy in a second dialog. Two wrappers share the same dialog: one is shown directly by
 * its caller, and the other is a host that reads a pending ask from RideCloudAsk and decides
 * whether and when to show it. Both record agreement through RideLedgerConsent. The host also
 * reports back to RideCloudAsk, whose flags decide its early returns on each recomposition.
 */
package cn.galnevia.app.ui.me

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RideCloudAsk
import cn.galnevia.app.data.RideLedgerConsent
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.ui.navi.NaviActivity
import cn.galnevia.app.ui.onboarding.PolicyDialog
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.delay

/**
 * Serves as both the first wait and the re-check interval, so the ask shows no sooner than 1.2 s
 * after bare becomes true.
 */
private const val RIDE_ASK_SETTLE_MS = 1_200L

/**
 * 首次同步询问 —— 由所有同步出口共用。
 *
 * 「取消 / 空白处」都走 [onDismiss]；正文里的协议名可点开隐私协议全文。
 */
@Composable
fun CloudSyncConsentDialog(
    copy: CloudSyncConsentCopy,
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Set by the link and cleared by PolicyDialog's dismiss; the consent dialog stays composed
    // while the policy is open.
    val policyShown = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(copy.title) },
        text = {
            // 协议名就是正文里那个词 —— 点它打开完整文本。
            val text = buildAnnotatedString {
                append(copy.head)
                // Only the copy.link span is clickable; head, link and tail are joined with no
                // added spaces.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "policy",
                        styles = TextLinkStyles(
                            style = SpanStyle(color = AppColors.brand, fontWeight = FontWeight.Medium),
                        ),
                        linkInteractionListener = remember { LinkInteractionListener { policyShown.value = true } },
                    ),
                ) {
                    append(copy.link)
                }
                append(copy.tail)
            }
            Text(text = text, style = TextStyle(color = AppColors.ink, fontSize = 14.sp, lineHeight = 21.sp))
        },
        confirmButton = {
            TextButton(onClick = onAgree) { Text(copy.agree) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(copy.decline) }
        },
    )

    if (policyShown.value) {
        PolicyDialog(doc = PolicyDoc.PRIVACY, onDismiss = remember { { policyShown.value = false } })
    }
}

/**
 * 骑行云同步询问：一出现就记为「已问」，同意时先关闭再记下同意。
 */
@Composable
fun RideCloudConsentDialog(onClose: () -> Unit) {
    // The Unit key runs this once per entry into composition, so asked is recorded even if the
    // user never answers.
    LaunchedEffect(Unit) { RideLedgerConsent.markAsked() }

    CloudSyncConsentDialog(
        copy = CloudSyncConsentCopy.RIDE_LEDGER,
        onAgree = remember(onClose) {
            {
                // Closing comes before agreeing; keying on onClose rebuilds the lambda when the
                // caller passes a new one.
                onClose()
                RideLedgerConsent.agree()
            }
        },
        onDismiss = onClose,
    )
}

/**
 * 承接骑行结束后挂起的云同步询问（[RideCloudAsk]）。
 *
 * 没有待问的就什么都不做；已不再需要询问时直接记为已答。尚未出示时，若 [bare] 为真，
 * 先等 [RIDE_ASK_SETTLE_MS]，再每隔 [RIDE_ASK_SETTLE_MS] 检查一次，直到没有在导航、导航页也不在屏幕上才弹出。
 */
@Composable
fun RideCloudAskHost(bare: Boolean) {
    // RideCloudAsk is read again on every recomposition, so the host vanishes once the ask is no
    // longer pending.
    if (!RideCloudAsk.pending) return

    // 不再需要询问 —— 直接记为已答。
    if (!RideCloudAsk.stillWanted) {
        LaunchedEffect(Unit) { RideCloudAsk.answered() }
        return
    }

    // The initial value is read only on first composition; an ask presented earlier skips the wait
    // and shows at once.
    val show = remember { mutableStateOf(RideCloudAsk.presented) }
    if (!show.value) {
        // 等导航结束、导航页离开屏幕后再弹出。
        LaunchedEffect(bare) {
            // Keyed on bare, so a change restarts the wait from zero; while bare is false nothing
            // is scheduled.
            if (!bare) return@LaunchedEffect
            delay(RIDE_ASK_SETTLE_MS)
            // Example: if navigation ends at 3.0 s, the checks run at 1.2 s, 2.4 s and 3.6 s, so
            // the dialog shows at 3.6 s.
            while (NaviCompanion.navigating || NaviActivity.onScreen) delay(RIDE_ASK_SETTLE_MS)
            show.value = true
        }
        return
    }

    // 正式出示。
    LaunchedEffect(Unit) { RideCloudAsk.shownNow() }

    // Agree, decline and an outside tap all mark the ask answered, which clears pending; only
    // agree also records consent.
    CloudSyncConsentDialog(
        copy = CloudSyncConsentCopy.RIDE_LEDGER,
        onAgree = remember {
            {
                RideCloudAsk.answered()
                RideLedgerConsent.agree()
            }
        },
        onDismiss = remember { { RideCloudAsk.answered() } },
    )
}
