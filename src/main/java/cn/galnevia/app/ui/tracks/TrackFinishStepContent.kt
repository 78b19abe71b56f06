/*
 * Renders the last step of a ride recording, where the track is either still unsaved (saved is
 * null) or already stored. The saved value is the switch between the two views. While unsaved it
 * shows an editable title and notes about what will count. Once saved it shows the title
 * read-only, a photo strip for that trip and the publish verdict. The map, six stats, elevation
 * card and motion section appear in both states. Text, share and discard state live in
 * MutableState holders passed in by the caller, and the action buttons sit in a bar pinned below
 * the scrolling body.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.share.rememberTripCamera
import cn.galnevia.app.ui.share.TripPhotoStrip
import cn.galnevia.app.ui.theme.AppColors
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.ui.common.WtCard

/**
 * Lays out a fixed header, a scrolling body and a pinned action bar. Every value is read from the
 * parameters, and user input is written back only through titleState, photoShareState and the
 * callbacks.
 */
@Composable
internal fun TrackFinishStepContent(
    saved: RecordedTrack?,
    fixtureScrollToBottom: Boolean,
    points: List<TrackPoint>,
    titleState: MutableState<TextFieldValue>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    draftFocused: Boolean,
    distanceM: Int,
    durationS: Int,
    avgSpeedKmh: Int,
    maxSpeedKmh: Int,
    ascentM: Int,
    pauseCount: Int?,
    loggedIn: Boolean,
    blockReason: String?,
    photoShareState: MutableState<Long>,
    onSave: (String) -> Unit,
    onPublish: () -> Unit,
    onDone: () -> Unit,
    onShareCard: () -> Unit,
    onContinue: () -> Unit,
    confirmDiscardState: MutableState<Boolean>,
) {
    // imePadding shrinks the whole column while the keyboard is open, so the title field and the
    // pinned bar stay above it; content is capped at 640 dp wide.
    Column(Modifier.fillMaxHeight().wtMaxContentWidth(640.dp).imePadding()) {
        // The header is outside the scrolling column, so it stays visible while the body scrolls.
        StepHeader(if (saved != null) "已保存" else "保存这段骑行")
        val scroll = rememberScrollState()
        if (fixtureScrollToBottom) {
            // 滚到最底部
            LaunchedEffect(scroll.maxValue) {
                // The effect is keyed on maxValue, so it runs again whenever the content grows
                // taller (for example when the map or cards finish laying out). Each run jumps to
                // the new bottom instead of stopping at an old one.
                scroll.scrollTo(scroll.maxValue)
            }
        }
        // weight(1f) gives the scroll area only the height left after the header and bar, so the
        // bar is never pushed off screen. The same scroll state is shared with PinnedBottomBar.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // —— 轨迹回看地图；没有定位点时显示提示文案 ——
            val mapShape = RoundedCornerShape(16.dp)
            // The placeholder keeps the map's 230 dp height and rounded clip, so an empty track
            // does not shift the layout below it.
            if (points.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(230.dp)
                        .clip(mapShape)
                        .background(AppColors.line.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown only when points is empty; TrackMapView is never called with an empty
                    // list here.
                    Text("这一趟没有采到定位点,画不出轨迹", color = AppColors.sub, style = WtType.caption)
                }
            } else {
                Box(Modifier.fillMaxWidth().height(230.dp).clip(mapShape)) {
                    TrackMapView(points, Modifier.fillMaxSize())
                }
            }
            if (saved == null) {
                // Both lambdas are remembered with their inputs as keys, so the field gets the
                // same callback objects across recompositions. Each edit stores the whole
                // TextFieldValue, keeping cursor and selection.
                TrackTitleField(
                    value = titleState.value,
                    onValueChange = remember(titleState) {
                        { next: TextFieldValue -> titleState.value = next }
                    },
                    onImeDone = remember(keyboard, focusManager) {
                        {
                            // The keyboard controller may be null, so hiding is skipped in that
                            // case, but focus is still cleared.
                            keyboard?.hide()
                            focusManager.clearFocus()
                        }
                    },
                    autoFocus = draftFocused,
                )
            } else {
                // Both visible texts clear their own semantics, so a screen reader announces the
                // title once, through the Box's description of label plus title.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "轨迹名",
                        modifier = Modifier.clearAndSetSemantics { },
                        color = AppColors.sub,
                        style = WtType.caption
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics(mergeDescendants = false) {
                                // The description uses the full saved.title, even when the visible
                                // text below is cut to two lines.
                                contentDescription = "轨迹名 ${saved.title}"
                            },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = saved.title,
                            modifier = Modifier.clearAndSetSemantics { },
                            color = AppColors.ink,
                            style = WtType.body,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // The stats card is shown the same way before and after saving.
            RideSixStats(
                distanceM = distanceM,
                durationS = durationS,
                avgSpeedKmh = avgSpeedKmh,
                maxSpeedKmh = maxSpeedKmh,
                ascentM = ascentM,
                pauseCount = pauseCount,
            )

            // —— 已保存的行程可以拍照挂到这一段 ——
            saved?.let { st ->
                TripPhotoStrip(
                    tripId = st.id,
                    camera = rememberTripCamera(st.id),
                    onOpen = remember {
                        { photo: TripPhotoStore.Photo -> photoShareState.value = photo.stamp }
                    },
                )
            }

            // 海拔剖面图 + 累计爬升
            ElevationCard(points, ascentM, 0.dp)

            RideMotionSection(points, 0.dp)

            // The notes appear only before saving, and each check is separate, so both can show.
            // For example, 85 m while logged out shows two lines.
            if (saved == null) {
                // —— 保存前提示 ——
                if (distanceM < 100) {
                    NoteLine("这段不足 100 米,存得下,但不会计入生涯累计。")
                }
                if (!loggedIn) {
                    NoteLine("登录后骑行才会计入生涯累计和徽章。")
                }
            } else {
                Text(
                    text = when {
                        // With no blockReason the text also says the ride can be published later.
                        // With a reason it stops after the storage line, and VerdictCard below
                        // gives the reason.
                        blockReason == null -> "已存入「我的 › 行程」;稍后也可在行程详情中发布到社区。"
                        else -> "已存入「我的 › 行程」。"
                    },
                    color = AppColors.sub, style = MaterialTheme.typography.bodySmall
                )
                // Renders nothing when blockReason is null, so only one of the two messages above
                // ends up explaining the publish state.
                VerdictCard(blockReason)
            }
        }
        // 行动按钮钉底
        PinnedBottomBar(scroll) {
            // The bar gets the shared title and discard state as well as saved and blockReason, so
            // its buttons can follow the same saved/unsaved split as the body.
            trackFinishStepBottomBar(
                saved = saved,
                onSave = onSave,
                titleState = titleState,
                blockReason = blockReason,
                onPublish = onPublish,
                onDone = onDone,
                onShareCard = onShareCard,
                onContinue = onContinue,
                confirmDiscardState = confirmDiscardState,
            )
        }
    }
}

/** 保存步的页头。 */
@Composable
internal fun StepHeader(title: String) {
    // The 16 dp horizontal padding matches the body's padding, so the header lines up with the
    // cards below it.
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        style = WtType.headline,
        color = AppColors.ink,
    )
}

/** 一行带提示图标的小字说明。 */
@Composable
internal fun NoteLine(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no contentDescription, so a screen reader reads only the note text.
        Icon(Icons.Outlined.Info, contentDescription = null, tint = AppColors.sub, modifier = Modifier.size(14.dp))
        Spacer(Modifier.size(6.dp))
        Text(text, color = AppColors.sub, style = WtType.caption)
    }
}

/** 这段轨迹为何不能发布到社区;可以发布时不显示。 */
@Composable
internal fun VerdictCard(reason: String?) {
    // Returns before drawing anything when a reason is null, so callers can pass blockReason
    // without checking it first.
    if (reason == null) return
    WtCard(Modifier.fillMaxWidth()) {
        Text("暂不能发布到社区", color = AppColors.warnDeep, style = WtType.section)
        Spacer(Modifier.size(6.dp))
        Text(reason, color = AppColors.sub, style = WtType.body)
    }
}

/** 六项成绩:里程、时长、均速、最高、爬升、停顿(未知为 --)。 */
@Composable
internal fun RideSixStats(
    distanceM: Int,
    durationS: Int,
    avgSpeedKmh: Int,
    maxSpeedKmh: Int,
    ascentM: Int,
    pauseCount: Int?,
) {
    // The formatter returns the number and its unit as a pair, so the distance unit is chosen
    // there rather than fixed here.
    val (distNum, distUnit) = cn.galnevia.app.data.Fmt.rideHeroDistance(distanceM)
    WtCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // IntrinsicSize.Min makes the row as tall as its tallest stat, which lets the dividers
            // between stats stretch to the full row height.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                RideDashStat(distNum, distUnit, "里程", Modifier.weight(1f))
                RideStatDivider()
                // The unit is null because the stopwatch text is already the complete duration.
                RideDashStat(RideLive.stopwatch(durationS), null, "时长", Modifier.weight(1f))
                RideStatDivider()
                RideDashStat(avgSpeedKmh.toString(), "km/h", "均速", Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                RideDashStat(maxSpeedKmh.toString(), "km/h", "最高", Modifier.weight(1f))
                RideStatDivider()
                RideDashStat(ascentM.toString(), "m", "爬升", Modifier.weight(1f))
                RideStatDivider()
                // A null pauseCount shows "--" rather than 0, keeping "unknown" apart from "no
                // pauses".
                RideDashStat(pauseCount?.toString() ?: "--", "次", "停顿", Modifier.weight(1f))
            }
        }
    }
}
