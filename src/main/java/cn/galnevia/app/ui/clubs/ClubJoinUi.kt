/*
 * Jetpack Compose UI for joining a club and handling join requests: a bottom action bar, an apply
 * sheet, the join-settings card with its brand picker sheet, and one row per pending application.
 * State is hoisted: every value comes in as a parameter and every change goes out through a
 * callback. The only local state is the sheets' expansion state and the brand search query. The
 * settings card and the brand sheet are linked through the host: `onPickBrands` asks it to open
 * the sheet, and `onToggle` results flow back as `form.joinBrands`. The `busy` and `submitting`
 * flags disable actions while a request is running.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.CatalogBrand
import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.ClubGroups
import cn.galnevia.app.data.ClubJoin
import cn.galnevia.app.data.ClubJoinAction
import cn.galnevia.app.data.ClubSettingsForm
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import java.time.Instant

/**
 * Shows one control per `ClubJoinAction`. `busy` disables Join, Apply and the withdraw button. The
 * "applied" primary button is always disabled, with a no-op click, so it only displays status.
 */
@Composable
fun ClubJoinBar(
    action: ClubJoinAction, busy: Boolean, onJoin: () -> Unit, onApply: () -> Unit, onWithdraw: () -> Unit
) {
    Box(Modifier.wtMaxContentWidth(640.dp).padding(horizontal = 16.dp, vertical = 10.dp)) {
        when (action) {
            ClubJoinAction.Join -> WildPrimaryButton("加入俱乐部", onJoin, Modifier.fillMaxWidth(), !busy)
            ClubJoinAction.Apply -> WildPrimaryButton("申请加入", onApply, Modifier.fillMaxWidth(), !busy)
            ClubJoinAction.Applied -> Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f)` gives the status button all the width left after the 撤回 text
                // button.
                WildPrimaryButton("已申请,等待会长同意", {}, Modifier.weight(1f), false)
                TextButton(onClick = onWithdraw, enabled = !busy) {
                    // The withdraw label turns to the sub colour while busy, matching its disabled
                    // state.
                    Text("撤回", color = if (busy) AppColors.sub else AppColors.ink, fontSize = 13.sp)
                }
            }
            // Disabled button that shows the remaining cooldown.
            is ClubJoinAction.Cooldown ->
                WildPrimaryButton(ClubCopy.cooldown(action.days), {}, Modifier.fillMaxWidth(), false)
        }
    }
}

// ───── Apply sheet ──────────────────────────────────────────────────────────

/** Apply sheet: requirement + optional one-sentence message + cancel / primary. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClubApplySheet(
    clubName: String, requirement: String?, message: String, onMessage: (String) -> Unit,
    error: String?, submitting: Boolean, onCancel: () -> Unit, onSubmit: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe or scrim dismissal is ignored while submitting, so the sheet stays open until the host
    // resolves the request.
    ModalBottomSheet(onDismissRequest = { if (!submitting) onCancel() }, sheetState = sheet, containerColor = AppColors.card) {
        // `imePadding` lifts the input and buttons above the soft keyboard.
        Column(Modifier.fillMaxWidth().imePadding().padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
            Text(ClubCopy.applyTitle(clubName), color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (requirement != null) {
                Text(requirement, color = AppColors.sub, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Box(Modifier.padding(top = 14.dp).fillMaxWidth().heightIn(min = 44.dp)
                .background(AppColors.bg, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp)) {
                // Every edit passes through `ClubJoin.clampMessage` before reaching the caller, so
                // the hoisted message only ever holds clamped text.
                ClubTextInput(message, "附一句话(选填)",
                    { onMessage(ClubJoin.clampMessage(it)) })
            }
            Text("会长会看到你的骑手名片", color = AppColors.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            // The error line is always laid out, showing an empty string when `error` is null,
            // with a 32dp minimum height. An error appearing therefore does not push the buttons
            // down.
            Text(
                error ?: "", color = AppColors.dangerDeep, fontSize = 12.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp).heightIn(min = 32.dp)
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cancel and submit are both disabled while submitting, consistent with the
                // blocked dismissal above.
                WildSecondaryButton("取消", onCancel, Modifier.weight(1f), !submitting, height = 48.dp)
                WildPrimaryButton("提交申请", onSubmit, Modifier.weight(1f), !submitting, height = 48.dp)
            }
        }
    }
}

// ───── Shared settings bits ─────────────────────────────────────────────────

/** Small mutually-exclusive segmented picker. */
@Composable
fun ClubSegment(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Pill-shaped track; each option is drawn by `ScopeItem`.
    Row(
        Modifier.height(32.dp)
            .background(AppColors.line, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .padding(2.dp)
    ) {
        // Selection is by index. A `selected` value outside `0 until options.size` highlights no
        // option.
        options.forEachIndexed { i, t -> ScopeItem(t, selected == i) { onSelect(i) } }
    }
}

/**
 * The joining settings card (加入方式 / 地区 / 车型 / 指定品牌). [brandsOn] drives the
 * "指定品牌" segment; turning it off clears [form].joinBrands, and [onPickBrands] opens the
 * host's brand picker.
 */
@Composable
fun ClubJoinSettingsCard(
    form: ClubSettingsForm, onForm: (ClubSettingsForm) -> Unit,
    brandsOn: Boolean, onBrandsOn: (Boolean) -> Unit,
    brandName: (String) -> String, onPickBrands: () -> Unit
) {
    ClubCardSurface {
        Column {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("加入方式", color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                ClubSegment(listOf("直接加入", "需会长同意"),
                    if (form.joinMode == "approval") 1 else 0) {
                    onForm(form.copy(joinMode = if (it == 1) "approval" else "open"))
                }
            }
            HorizontalDivider(color = AppColors.line)
            Text("加入要求(选填)", color = AppColors.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp))
            Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("地区", color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The order of `regions` must match the labels below. `indexOf` returns -1 for an
                // unknown value, which is coerced to 0, so an unrecognised region shows as 不限. For
                // example, "province" maps to index 2, 本省.
                val regions = listOf("any", "city", "province")
                ClubSegment(listOf("不限", "本市", "本省"),
                    regions.indexOf(form.joinRegion).coerceAtLeast(0)) {
                    onForm(form.copy(joinRegion = regions[it]))
                }
            }
            // The bottom padding is smaller when the brand row follows, so the two rows read as
            // one block.
            Row(
                Modifier.padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = if (brandsOn) 4.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("车型", color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                ClubSegment(listOf("不限", "指定品牌"), if (brandsOn) 1 else 0) {
                    // Turning brands on opens the picker only when no brands are chosen; otherwise
                    // only the flag flips. Turning off updates both the flag and the form, through
                    // two separate callbacks.
                    if (it == 1) {
                        onBrandsOn(true)
                        if (form.joinBrands.isEmpty()) onPickBrands()   // enabling with no brands opens the picker
                    } else {
                        onBrandsOn(false)
                        onForm(form.copy(joinBrands = emptyList()))     // toggling off clears the brands
                    }
                }
            }
            if (brandsOn) {
                // Brand keys whose looked-up name is blank are dropped from the summary. If none
                // remain, the row shows the 选择品牌 placeholder in the sub colour. For example, two
                // keys named "X" and "" display as "X".
                val names = form.joinBrands.mapNotNull { brandName(it).takeIf(String::isNotBlank) }
                // The whole row, not just the arrow, reopens the picker.
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onPickBrands)
                        .heightIn(min = 44.dp).padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        names.joinToString("、").ifEmpty { "选择品牌" },
                        color = if (names.isEmpty()) AppColors.sub else AppColors.ink, fontSize = 14.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = AppColors.sub)
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Bottom sheet for picking up to 5 club brands, searchable by name. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ClubBrandSheet(
    brands: List<CatalogBrand>, selected: List<String>,
    onToggle: (String) -> Unit, onDismiss: () -> Unit
) {
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The selection limit is 5, matching the title. It is enforced only by disabling unselected
    // chips, so a `selected` list that already holds more than 5 is shown as is.
    val full = selected.size >= 5
    // `rememberSaveable` keeps the search text across configuration changes while the sheet is
    // shown.
    var query by rememberSaveable { mutableStateOf("") }
    // Brands with an empty key or name are removed before the search filter runs. The list is
    // recomputed on every recomposition, for example on each keystroke.
    val shown = ClubJoin.filterBrands(brands.filter { it.key.isNotEmpty() && it.name.isNotEmpty() }, query)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = AppColors.card) {
        Column(Modifier.fillMaxWidth().imePadding().padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
            Text(ClubCopy.brandPickTitle(5), color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier.padding(top = 12.dp).fillMaxWidth().heightIn(min = 40.dp)
                .background(AppColors.bg, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)) {
                ClubTextInput(query, "搜品牌名称", { query = it })
            }
            // The fixed 260dp height with its own scroll keeps the sheet height stable as the
            // filtered list grows or shrinks.
            FlowRow(
                Modifier.padding(top = 12.dp).height(260.dp).verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                shown.forEach { b ->
                    val on = b.key in selected
                    // Selected chips stay enabled even when the limit is reached, so the user can
                    // always deselect.
                    val enabled = on || !full
                    // Three looks: selected (brand background, card text), available (ink text)
                    // and blocked (sub text).
                    Text(
                        b.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        color = if (on) AppColors.card else if (enabled) AppColors.ink else AppColors.sub,
                        maxLines = 1,
                        modifier = Modifier.background(
                            if (on) AppColors.brand else AppColors.line,
                            androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                        ).clickable(enabled = enabled) { onToggle(b.key) }.padding(horizontal = 12.dp, vertical = 7.dp)
                    )
                }
            }
            // 完成 only dismisses; each toggle has already been reported through `onToggle`.
            WildPrimaryButton("完成", onDismiss, Modifier.fillMaxWidth().padding(top = 12.dp), height = 48.dp)
        }
    }
}

// ───── Pending application queue ────────────────────────────────────────────

@Composable
private fun ApplicationPill(title: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The same shape is used for clipping and for the `Surface`, keeping the ripple inside the
    // rounded outline. Every pill is a fixed 60×32dp.
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier.clip(shape).clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = if (filled) AppColors.brand else AppColors.card,
        border = if (filled) null else BorderStroke(1.dp, AppColors.line)
    ) {
        Box(Modifier.height(32.dp).width(60.dp), contentAlignment = Alignment.Center) {
            Text(
                title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                color = if (filled) AppColors.card else if (enabled) AppColors.ink else AppColors.sub
            )
        }
    }
}

/** Application queue row: shared member row + message + time + reject / approve pills. */
@Composable
fun ClubApplicationRow(item: ClubApplicationItem, busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The message is passed as extra content into the member row and is omitted when blank.
        ClubMemberRow(item.member) {
            if (item.message.isNotBlank()) {
                Text(item.message, color = AppColors.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
            }
        }
        // The action row is indented 50dp from the start.
        Row(
            Modifier.fillMaxWidth().padding(start = 50.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null `createdAt` shows an empty label. The time is measured against
            // `Instant.now()` at composition, so it changes only when the row recomposes.
            val time = item.createdAt?.let { ClubGroups.commentTime(it, Instant.now()) }
            Text(time ?: "", color = AppColors.sub, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // Both pills are disabled while `busy`. Reject is outlined and approve is filled.
            ApplicationPill("拒绝", false, !busy, onReject)
            Spacer(Modifier.width(16.dp))
            ApplicationPill("同意", true, !busy, onApprove)
        }
    }
}
