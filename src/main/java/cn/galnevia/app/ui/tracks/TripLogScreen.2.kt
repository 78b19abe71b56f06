/*
 * Renders the trip-log tab. A header carries a record action, and the body below it takes one of
 * three forms chosen by load state and track count: a pulsing skeleton, an empty state, or a lazy
 * grid of track rows. Both the empty state and the grid show the monthly report card and the
 * auto-record toggle. Deleting takes two steps: a row's delete icon only stores that track in
 * pendingDelete, which opens a confirm dialog, and only the confirm button calls onDelete.
 * pendingDelete can also be seeded from initialDeleteId so the dialog opens on entry. All data and
 * actions come in as parameters; the screen itself holds only the pending-delete state and the
 * skeleton animation.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.DeleteTripPrompt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.EmptyStateContent
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.WtSwitch
import cn.galnevia.app.ui.common.adaptiveColumns
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

// 行程记录 子 Tab

@Composable
fun TripLogContent(
    loaded: Boolean,
    tracks: List<RecordedTrack>,
    rideCount: Int,
    totalMeters: Long,
    fuel: FuelBasis,
    metricUnits: Boolean = true,
    autoRecord: Boolean = false,
    onBack: () -> Unit = {},
    onOpenTrack: (String) -> Unit = {},
    onRecord: () -> Unit = {},
    onDelete: (String) -> Unit = {},
    onAutoRecord: (Boolean) -> Unit = {},
    initialDeleteId: String? = null,
    showCost: Boolean = false,
    onReportClick: () -> Unit = {},
    reportMonth: Long? = rememberMonthReportM(),
) {
    // 待确认删除的行程；带入 initialDeleteId 时直接弹出确认框
    var pendingDelete by remember(initialDeleteId, tracks.any { it.id == initialDeleteId }) {
        // The remember is keyed on whether the track with initialDeleteId is present, so the
        // lookup runs again once that track appears in tracks, for example after loading.
        mutableStateOf(
            if (initialDeleteId != null) tracks.firstOrNull { it.id == initialDeleteId } else null
        )
    }
    // The confirm dialog is emitted after this Column rather than inside it, so it appears over
    // whichever body is showing.
    Column(modifier = Modifier.fillMaxSize().background(AppColors.bg)) {
        // The trailing lambda is the header's action slot; the Row inside it is the record button.
        ScreenHeader("行程记录", onBack) {
            // heightIn keeps the tap target at least 48dp tall. clickable comes before padding, so
            // the horizontal padding also accepts taps.
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onRecord)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it already labels
                // the button.
                Icon(
                    Icons.Filled.Route,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.brand,
                )
                Spacer(modifier = Modifier.size(5.dp))
                Text("随便溜溜", color = AppColors.brand, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Load state is checked before emptiness, so an empty list during loading shows the
        // skeleton rather than the "no trips" state.
        if (!loaded) {
            TripLogSkeleton()
        } else if (tracks.isEmpty()) {
            // verticalScroll lets the report card, empty art and toggle card stay reachable when
            // the screen is too short, for example in landscape.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .wtMaxContentWidth(640.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The report card appears even when there are no tracks.
                RideReportEntryCard(
                    reportMonth,
                    onReportClick,
                    Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                )
                // The call-to-action uses the same onRecord callback as the header button.
                EmptyStateContent(
                    WtEmptyArt.TRACK,
                    "还没有行程记录",
                    "点右上「随便溜溜」边骑边记,或开启下方自动记录",
                    "打开随便溜溜",
                    onRecord,
                    Modifier.fillMaxWidth().padding(start = 32.dp, top = 50.dp, end = 32.dp),
                )
                // This wrapper adds side and bottom padding around the toggle card.
                Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 20.dp)) {
                    AutoRecordCard(autoRecord, onAutoRecord)
                }
            }
        } else {
            val columns = adaptiveColumns()
            // With a single column in landscape, the list fills the height but is capped at 640dp
            // wide instead of stretching across the screen. Every other case fills the whole
            // screen.
            val listModifier = if (isLandscape() && columns == 1) {
                Modifier.fillMaxHeight().wtMaxContentWidth(640.dp)
            } else {
                Modifier.fillMaxSize()
            }
            LazyColumn(
                modifier = listModifier,
                contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
            ) {
                // A fixed key keeps the report card's identity stable while the track rows below
                // it change.
                item(key = "month-report") {
                    RideReportEntryCard(reportMonth, onReportClick, Modifier.padding(horizontal = 16.dp))
                }
                // chunked throws for a size below 1, so columns is clamped first. For example, 5
                // tracks in 2 columns give rows of sizes 2, 2 and 1.
                val perRow = columns.coerceAtLeast(1)
                // Each grid row is keyed by its first track's id, so ids must be unique. A
                // deletion that shifts tracks between rows also changes these keys.
                items(tracks.chunked(perRow), key = { row -> row.first().id }) { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Every cell takes weight 1f, so the cells in a row share its width
                        // equally.
                        row.forEach { track ->
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(AppColors.panelBg)
                                    .clickable { onOpenTrack(track.id) }
                                    .padding(start = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null title renders as empty text. The title's weight pushes
                                // the delete button to the cell's end.
                                Text(
                                    track.title.orEmpty(),
                                    modifier = Modifier.weight(1f),
                                    color = AppColors.fg,
                                    fontSize = 14.sp,
                                )
                                // This tap only marks the track for confirmation; nothing is
                                // deleted here.
                                IconButton(onClick = { pendingDelete = track }) {
                                    Icon(Icons.Filled.Delete, contentDescription = null, tint = AppColors.gray_5)
                                }
                            }
                        }
                        // A short last row is padded with empty weighted spacers so its cards keep
                        // the same width as full rows. For example, with 2 columns and a final row
                        // of 1, one spacer fills the gap.
                        repeat(perRow - row.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
                // The auto-record card comes after all track rows, so it appears only once the
                // list has been scrolled to the end.
                item(key = "auto-record") {
                    Box(modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp)) {
                        AutoRecordCard(autoRecord, onAutoRecord)
                    }
                }
            }
        }
    }
    // The dialog is shown whenever pendingDelete is non-null. t captures the track at that moment,
    // so confirming deletes that id. Confirm, cancel and outside dismissal all clear the state,
    // which closes the dialog.
    pendingDelete?.let { t ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(t.id)
                    pendingDelete = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text(deleteDialogTitle(t.title)) },
            text = {
                Text(
                    DeleteTripPrompt.body(
                        "这条轨迹会从本机移除,不能恢复。已经计入的生涯累计和徽章不会因此减少。",
                        TripPhotoStore.unsavedCount(t.id),
                    )
                )
            },
        )
    }
}

/**
 * 行程数据还没加载完时显示的骨架屏 —— trail-map 柔色调。
 */
@Composable
fun TripLogSkeleton() {
    // The infinite transition keeps running for as long as the skeleton is in composition.
    val pulseTransition = rememberInfiniteTransition(label = "trk-skeleton")
    // Alpha eases from 0.45 to 1 over 1100ms and then back, a full cycle of 2200ms, so the
    // placeholders fade but never vanish.
    val pulse by pulseTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 1100, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "trk-skeleton-pulse",
    )
    // Every placeholder shares this one colour, so they all pulse in step.
    val bone = AppColors.bg_212a.copy(alpha = pulse)
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 三个数字行
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three equal-width tiles split the row through their weights.
            repeat(3) {
                Box(modifier = Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(10.dp)).background(bone))
            }
        }
        // 月份分组占位
        Box(modifier = Modifier.padding(top = 8.dp).height(16.dp).fillMaxWidth(0.4f).clip(RoundedCornerShape(4.dp)).background(bone))
        // Three full-width bars stand in for list rows.
        repeat(3) {
            Box(modifier = Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(10.dp)).background(bone))
        }
    }
}

/**
 * 「随便溜溜」自动记录开关卡。
 */
@Composable
private fun AutoRecordCard(autoRecord: Boolean, onAutoRecord: (Boolean) -> Unit) {
    // The same rounded shape is used for both clip and border, so the outline follows the clipped
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.panelBg)
            .border(BorderStroke(1.dp, AppColors.border), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all leftover width, keeping the switch at the trailing edge
        // however long the text wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text("自动记录「随便溜溜」", color = AppColors.fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                "每次开 app 都在后台标记起点,没骑完也自动成一条行程",
                color = AppColors.gray_5,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // The switch shows only the autoRecord value it is given. It flips on screen only after
        // the caller handles onAutoRecord and passes the new value back.
        WtSwitch(checked = autoRecord, onCheckedChange = onAutoRecord)
    }
}

/**
 * Builds the delete-dialog title from a track title that may be null.
 */
fun deleteDialogTitle(name: String?): String {
    // Trimming means a null, empty or whitespace-only title falls back to the generic prompt. For
    // example, "  晨骑 " becomes 删除「晨骑」?
    val tripTitle = name?.trim().orEmpty()
    return if (tripTitle.isNotEmpty()) "删除「$tripTitle」?" else "删除这条行程?"
}
