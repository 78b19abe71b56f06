/*
 * Runs a filter panel for the discover page that edits a local draft of the filter set and returns
 * it only when the user confirms. Each chip tap replaces the draft with a modified copy. Each
 * draft change restarts an effect that waits, then asks the suspend count function how many routes
 * match, and that number fills the footer button label. onApply receives the draft, while onClose
 * leaves the applied set untouched.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.SurfaceFilter
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay

/** DiscoverFilterSheet —— 发现页筛选面板，草稿状态在内部维护。 */
@Composable
fun DiscoverFilterSheet(
    applied: DiscoverFilterSet,
    knownTotal: Int?,
    count: suspend (DiscoverFilterSet) -> Int?,
    onApply: (DiscoverFilterSet) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no key, so a new applied value from the caller does not reset edits already
    // made while the sheet stays in composition.
    var draft by remember { mutableStateOf(applied) }
    // While total is null, the footer shows the plain label with no number.
    var total by remember { mutableStateOf(knownTotal) }

    // 实时总数：draft 与 applied 相同且 knownTotal 非空时直接用 knownTotal；
    // 否则防抖后调用 count 计算。
    LaunchedEffect(draft) {
        // Skips the count call when nothing differs from the applied set, for example on first
        // opening or after edits return to it, and shows knownTotal at once.
        if (draft == applied && knownTotal != null) {
            total = knownTotal
            return@LaunchedEffect
        }
        // The debounce comes from LaunchedEffect: a new draft cancels the running coroutine during
        // this delay, so taps 100 ms apart lead to one count call, 300 ms after the last tap.
        delay(COUNT_DEBOUNCE_MS)
        // Until this returns, total keeps the previous number; a null result drops the number from
        // the button label.
        total = count(draft)
    }

    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
        // 头部：标题 + ✕
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "筛选",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = AppColors.ink,
            )
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = onClose, content = DiscoverFilterSheetLambdas.closeIcon)
        }

        // 分组可滚动区
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tapping the selected sort copies the same value back, so sort can be switched but
            // not cleared here.
            FilterGroup(title = "排序") {
                RouteSort.entries.forEach { sort ->
                    SheetChip(label = sort.label, selected = draft.sort == sort) {
                        draft = draft.copy(sort = sort)
                    }
                }
            }
            FilterGroup(title = "难度") {
                Difficulty.choices.forEach { d ->
                    SheetChip(label = d.label, selected = draft.difficulty == d) {
                        // A second tap on the chosen difficulty sets it to null; tapping another
                        // one replaces it.
                        draft = draft.copy(difficulty = if (draft.difficulty == d) null else d)
                    }
                }
            }
            FilterGroup(title = "里程") {
                DistanceBand.entries.forEach { b ->
                    SheetChip(label = b.sheetLabel, selected = draft.distance == b) {
                        // Distance and duration bands behave like sort: a second tap keeps the
                        // band, and only Reset returns them to their defaults.
                        draft = draft.copy(distance = b)
                    }
                }
            }
            FilterGroup(title = "耗时") {
                DurationBand.entries.forEach { b ->
                    SheetChip(label = b.sheetLabel, selected = draft.duration == b) {
                        draft = draft.copy(duration = b)
                    }
                }
            }
            FilterGroup(title = "车型") {
                VEHICLE_TYPES.forEach { v ->
                    SheetChip(label = v, selected = draft.vehicle == v) {
                        // Vehicle toggles like difficulty: tapping the chosen type again sets it
                        // to null.
                        draft = draft.copy(vehicle = if (draft.vehicle == v) null else v)
                    }
                }
            }
            FilterGroup(title = "路况") {
                // curvy is a separate boolean, so it can be on together with either surface chip.
                SheetChip(label = "弯多", selected = draft.curvy) {
                    draft = draft.copy(curvy = !draft.curvy)
                }
                // Only Mixed and Offroad get chips; Any is reached by tapping the selected surface
                // chip again.
                listOf(SurfaceFilter.Mixed, SurfaceFilter.Offroad).forEach { s ->
                    SheetChip(label = s.label, selected = draft.surface == s) {
                        draft = draft.copy(surface = if (draft.surface == s) SurfaceFilter.Any else s)
                    }
                }
            }
        }

        // 分隔线
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(AppColors.line),
        )

        // 页脚：重置 + 看 N 条路线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reset replaces only the draft with a default set. Nothing is applied here, and the
            // effect recounts for the new draft.
            Box(modifier = Modifier.width(96.dp)) {
                WildSecondaryButton(
                    title = "重置",
                    onClick = { draft = DiscoverFilterSet() },
                    minHeight = 50.dp,
                )
            }
            Box(modifier = Modifier.weight(1f)) {
                // With total 12 the label becomes the 12-routes text. onApply receives the draft
                // as it stands, even if the count for it has not arrived yet.
                WildPrimaryButton(
                    title = total?.let { "看 $it 条路线" } ?: "查看路线",
                    onClick = { onApply(draft) },
                    minHeight = 50.dp,
                )
            }
        }
    }
}

/**
 * Milliseconds a draft must stay unchanged before count is called.
 */
private const val COUNT_DEBOUNCE_MS = 300L

/**
 * Puts a small title above the group; chips runs inside the FlowRow scope, so each SheetChip it
 * emits becomes one flow item.
 */
@Composable
private fun FilterGroup(
    title: String,
    chips: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = AppColors.sub,
        )
        // chip 宽度随文字不同：FlowRow 折行排列
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            chips()
        }
    }
}

/** 筛选面板用的 Chip：选中时品牌色底、文字加粗。 */
@Composable
private fun SheetChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // 外层 Box 负责点击与语义，上下 padding 扩大点击区
    val interaction = remember { MutableInteractionSource() }
    // indication is null, so there is no ripple and the only tap feedback is the selected colors.
    // mergeDescendants joins the inner Text into one accessibility node that exposes the label and
    // selected state.
    Box(
        modifier = Modifier
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                this.selected = selected
                contentDescription = label
            }
            .padding(vertical = 5.dp),
    ) {
        // The visible pill is at least 34 dp tall, inside the 5 dp outer padding above and below.
        // A selected chip gets the brand fill with card-colored text, and an unselected one gets
        // the background fill with ink text.
        Box(
            modifier = Modifier
                .heightIn(min = 34.dp)
                .clip(CircleShape)
                .background(if (selected) AppColors.brand else AppColors.bg)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // softWrap false with maxLines 1 keeps each label on one line, so FlowRow moves a
            // whole chip to the next row instead of breaking its text.
            Text(
                text = label,
                color = if (selected) AppColors.card else AppColors.ink,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
