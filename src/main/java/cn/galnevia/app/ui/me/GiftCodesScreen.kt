/*
 * Shows the user's gift codes. GiftCodesScreen holds a GiftPhase state, fetches the codes through
 * Api.service, and renders a spinner, an error view, an empty view or a scrollable list of
 * GiftCodeCard. Each card with a shareable code lets that code be selected, copied to the
 * clipboard via copyCode, or sent through the system share sheet via shareText. A non-null preset
 * phase skips the initial fetch. GiftCodesHarness uses it to render fixed scenarios built with
 * giftCodeItem.
 */
package cn.galnevia.app.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.GiftCodeItem
import cn.galnevia.app.data.GiftCodes
import cn.galnevia.app.data.GiftCopy
import cn.galnevia.app.data.GiftStatus
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.failureOfKind
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.theme.AppColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GiftCodesScreen(onBack: () -> Unit, preset: GiftPhase? = null) {
    // 「赠送给朋友」页：列出礼物码。
    // 加载失败 → ErrorState（可重试）；eligible=false → EmptyState；items 空 → ErrorState。
    var state by remember {
        // remember keeps the phase across recompositions. A non-null preset becomes the starting
        // phase and stays until load runs, which only happens from a retry button in that case.
        mutableStateOf<GiftPhase>(preset ?: GiftPhase.Loading)
    }
    // This scope is tied to the screen's composition, so a retry started from a button is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // 已有数据时静默刷新，失败也保留已加载内容
    suspend fun load() {
        // Only a phase that is not Loaded switches to the spinner. With codes already on screen,
        // the fetch runs without clearing them, so a retry from the empty-items view refreshes in
        // place.
        if (state !is GiftPhase.Loaded) state = GiftPhase.Loading
        runCatching { Api.service.giftCodes() }
            .onSuccess { state = GiftPhase.Loaded(it) }
            .onFailure {
                // Cancellation is rethrown so that a cancelled effect or scope ends the coroutine
                // instead of being shown as a load error.
                if (it is CancellationException) throw it
                // A failure after a successful load is dropped and the earlier list stays visible.
                // Only a Loading or Failed phase becomes Failed.
                if (state !is GiftPhase.Loaded) {
                    state = GiftPhase.Failed(apiFailure(it, fallback = "暂时没能加载"))
                }
            }
    }

    // Keyed on Unit, so this runs once when the screen enters composition. With a preset, nothing
    // is fetched here.
    LaunchedEffect(Unit) { if (preset == null) load() }

    Column(
        Modifier.fillMaxSize().background(AppColors.bg)
    ) {
        ScreenHeader("赠送给朋友", onBack)
        // Binding state to s gives each branch a smart-cast view of one snapshot, so s.failure and
        // s.codes are reachable.
        when (val s = state) {
            GiftPhase.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = AppColors.brand)
            }

            is GiftPhase.Failed -> ErrorState(
                failure = s.failure,
                isOnline = true,
                onRetry = { scope.launch { load() } }
            )

            is GiftPhase.Loaded -> {
                val codes = s.codes
                // Eligibility is checked before the item list, so an ineligible response shows the
                // empty state even if it carries items.
                if (!codes.eligible) {
                    EmptyState(
                        art = WtEmptyArt.TRACK,
                        message = "只有购买永久会员才有赠送码"
                    )
                } else if (codes.items.isEmpty()) {
                    // An eligible response with zero items is shown as an error built from a
                    // synthetic IllegalStateException with isOnline = false. Its retry calls load,
                    // which keeps this Loaded phase if the fetch fails again.
                    ErrorState(
                        failure = apiFailure(IllegalStateException("empty"), fallback = "暂时没能加载"),
                        isOnline = false,
                        onRetry = { scope.launch { load() } }
                    )
                } else {
                    // wtMaxContentWidth caps the list at 640dp on wide screens. The scroll
                    // position is remembered only while this branch stays composed.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .wtMaxContentWidth(640.dp)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            GiftCopy.intro(codes.intro),
                            color = AppColors.sub,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                        // Cards appear in the order of codes.items. Each remembers its own copied
                        // flag by its position in this loop.
                        codes.items.forEach { GiftCodeCard(it) }
                    }
                }
            }
        }
    }
}

// MARK: - 单张礼物码卡

@Composable
private fun GiftCodeCard(item: GiftCodeItem) {
    // 复制后 1.6s 里按钮文字/图标切成「已复制」
    val usable = item.status == GiftStatus.UNUSED
    val ctx = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes. Setting it to true starts a 1,600 ms wait that
    // ends by setting it back to false. Tapping copy again while it is still true leaves the key
    // unchanged, so the wait is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_600)
            copied = false
        }
    }
    // Any status other than UNUSED fades the whole card to 70% opacity and greys both the title
    // and the status chip.
    WtCard(Modifier.alpha(if (usable) 1f else 0.7f), radius = 14) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 头：标题 + 状态 pill
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    item.title,
                    color = if (usable) AppColors.ink else AppColors.sub,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Chip(
                    label = item.statusLabel,
                    color = if (usable) AppColors.brand else AppColors.sub
                )
            }

            // 有效期（可空，空则省略该行）
            item.validUntilLine?.let {
                Text(it, color = AppColors.sub, fontSize = 12.sp)
            }

            // 仅可分享且有码时才亮码 + 按钮
            val code = item.code
            // Reading item.code into a local val lets the compiler treat it as non-null inside
            // this branch. The code text, copy button and share button appear only when
            // isShareable is true and a code exists.
            if (item.isShareable && code != null) {
                // 码本体：可选中
                SelectionContainer {
                    // SelectionContainer makes the code selectable by long press. maxLines = 1
                    // keeps it on a single monospaced line inside the tinted box.
                    Text(
                        code,
                        color = AppColors.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(AppColors.brand.copy(alpha = 0.08f))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The click first writes the code to the clipboard, then sets copied, which
                    // swaps the label and icon until the timer above clears it.
                    WildSecondaryButton(
                        label = if (copied) "已复制" else "复制",
                        onClick = { copyCode(ctx, code); copied = true },
                        modifier = Modifier.weight(1f),
                        icon = if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        height = 44.dp
                    )
                    // Shares item.shareContent, the prepared message, not just the bare code.
                    WildPrimaryButton(
                        label = "分享",
                        onClick = { shareText(ctx, item.shareContent) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Filled.Share,
                        height = 44.dp
                    )
                }
            }
        }
    }
}

private fun copyCode(ctx: Context, code: String) {
    // as? combined with ?: return turns a missing or unexpected clipboard service into a silent
    // no-op. The code goes in as plain text under the clip label "兑换码".
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("兑换码", code))
}

private fun shareText(ctx: Context, text: String) {
    // ACTION_SEND with type text/plain and EXTRA_TEXT lets any app that accepts plain text receive
    // the message.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching {
        // createChooser wraps the intent in a system picker titled "赠送给朋友". FLAG_ACTIVITY_NEW_TASK
        // allows starting it from a Context that is not an Activity. runCatching discards any
        // failure, such as no app handling the intent.
        ctx.startActivity(
            Intent.createChooser(send, "赠送给朋友").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

// MARK: - 预览夹具

@Composable
fun GiftCodesHarness(kind: String) {
    // Maps a scenario name to a fixed GiftPhase, and any unrecognised name falls back to three
    // unused codes. The "-failed", "-loggedout" and "-other" cases differ only in the ErrorKind
    // given to failureOfKind.
    val phase = when (kind) {
        "giftcodes-mixed" -> GiftPhase.Loaded(
            GiftCodes(
                eligible = true,
                intro = null,
                items = listOf(
                    giftCodeItem("2027-11-04T12:00:00+08:00", 3, GiftStatus.UNUSED, "WT-K7QM-2XPD-9TNA"),
                    giftCodeItem("2027-11-04T12:00:00+08:00", 7, GiftStatus.USED),
                    giftCodeItem("2027-11-04T12:00:00+08:00", 30, GiftStatus.EXPIRED)
                )
            )
        )

        "giftcodes-ineligible" -> GiftPhase.Loaded(GiftCodes(eligible = false))

        "giftcodes-loading" -> GiftPhase.Loading

        "giftcodes-failed" -> GiftPhase.Failed(
            failureOfKind(ErrorKind.NETWORK, "")
        )

        "giftcodes-unknown" -> GiftPhase.Loaded(
            GiftCodes(
                eligible = true,
                intro = null,
                items = listOf(
                    giftCodeItem("2027-11-04T12:00:00+08:00", 3, GiftStatus.UNUSED, "WT-K7QM-2XPD-9TNA"),
                    // 枚举外状态
                    GiftCodeItem(
                        durationDays = 7,
                        label = "7 天会员",
                        status = GiftStatus.of("revoked"),
                        statusText = null,
                        code = "WT-SHOULD-NOT-SHOW",
                        shareText = "x",
                        expiresAt = "2027-11-04T12:00:00+08:00"
                    )
                )
            )
        )

        "giftcodes-loggedout" -> GiftPhase.Failed(
            failureOfKind(ErrorKind.NEVER_LOGGED_IN, "")
        )

        "giftcodes-other" -> GiftPhase.Failed(
            failureOfKind(ErrorKind.OTHER, "")
        )

        else -> GiftPhase.Loaded(
            GiftCodes(
                eligible = true,
                intro = null,
                items = listOf(
                    giftCodeItem("2027-11-04T12:00:00+08:00", 3, GiftStatus.UNUSED, "WT-K7QM-2XPD-9TNA"),
                    giftCodeItem("2027-11-04T12:00:00+08:00", 7, GiftStatus.UNUSED, "WT-R4HB-8VWE-3JCF"),
                    giftCodeItem("2027-11-04T12:00:00+08:00", 30, GiftStatus.UNUSED, "WT-M9ZL-5GYS-6UDK")
                )
            )
        )
    }
    // Passing the phase as preset means the screen shows it directly and makes no network call
    // until a retry is pressed.
    GiftCodesScreen(onBack = {}, preset = phase)
}

private fun giftCodeItem(
    validUntilRaw: String,
    days: Int,
    status: GiftStatus,
    code: String? = null
): GiftCodeItem {
    // For days = 30 the title becomes "30 天会员", which is used as the item's label.
    val title = "$days 天会员"
    // shareText is built only when a code is given and embeds both the day count and the code.
    // Without a code it is null. statusText comes from GiftCopy.statusFallback for the given
    // status, and validUntilRaw is passed through unchanged as expiresAt.
    return GiftCodeItem(
        durationDays = days,
        label = title,
        status = status,
        statusText = GiftCopy.statusFallback(status),
        code = code,
        shareText = code?.let { "野径摩旅送你 $days 天会员,兑换码 $it,一年内有效。" },
        expiresAt = validUntilRaw
    )
}
