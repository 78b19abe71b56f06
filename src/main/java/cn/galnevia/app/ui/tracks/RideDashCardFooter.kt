/*
 * Draws the lower part of the ride dashboard card inside a caller's Column. While recording, it
 * shows photo and share actions picked by RideLive.parkedActions and a danger-coloured stop
 * button; otherwise it shows an optional cruise row, the start button and an optional location
 * note. In landscape the secondary actions share one Row with the stop button, and in portrait
 * they stack above it. The current trip's photo count drives both the shoot label and the
 * full-state check, and every tap goes to a constructor callback or the TripCamera.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.TripPhotoRules
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.ButtonPair
import cn.galnevia.app.ui.common.PairButton
import cn.galnevia.app.ui.common.RIDE_PRIMARY_LANDSCAPE
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.share.TripCamera
import cn.galnevia.app.ui.theme.AppColors

/**
 * Holds every input as a constructor value, so one instance describes one render. primaryH sizes
 * both the start and stop buttons, while secondaryH sizes only the portrait secondary buttons.
 */
internal class RideDashCardFooter(
    private val recording: Boolean,
    private val tripCamera: TripCamera?,
    private val parked: Boolean,
    private val distanceM: Int,
    private val landscape: Boolean,
    private val btnGap: Dp,
    private val onShareMoment: () -> Unit,
    private val secondaryH: Dp,
    private val onStop: () -> Unit,
    private val primaryH: Dp,
    private val cruiseRow: CruiseRowState?,
    private val onCruiseToggle: (Boolean) -> Unit,
    private val onStart: () -> Unit,
    private val showPurposeNote: Boolean
) {

    /**
     * Takes the ColumnScope because the trailing brand text needs Modifier.align, which only
     * exists inside that scope.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (recording) {
            val cam = tripCamera
            // The third argument tells parkedActions whether a camera exists. If the camera is
            // null, the shoot handlers below do nothing because they call cam?.take().
            val actions = RideLive.parkedActions(parked, distanceM, cam != null)
            // 拍照计数随 TripPhotoStore.revision 与 tripId 重算。
            val store = TripPhotoStore.revision
            val tripId = TrackRecorder.tripId
            // The count is recomputed only when revision or tripId differs from the previous
            // composition. An empty trip id is passed as null rather than as an empty key.
            val photoCount = remember(store, tripId) { TripPhotoStore.count(TrackRecorder.tripId.ifEmpty { null }) }
            // atCap and shootTag come from the same count, so the button's label and its greyed
            // state always agree.
            val atCap = TripPhotoRules.isFull(photoCount)
            val shootTag = TripPhotoRules.shootLabel(photoCount)

            if (landscape) run {
                // 横屏:次级动作与主钮「结束并保存」同一行。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(btnGap),
                    verticalAlignment = Alignment.Top
                ) {
                    // In landscape a shoot action is a fixed-width compact action of
                    // RIDE_COMPACT_ACTION_W, and the stop button takes the remaining width through
                    // weight(1f). With NONE the stop button fills the whole row alone.
                    when (actions) {
                        RideLive.ParkedActions.SHOOT_ONLY -> {
                            // With zero photos the label is plain. With three photos, for example,
                            // it reads "拍照 3/9".
                            val label = if (photoCount > 0) "拍照 $photoCount/9" else "拍照"
                            if (atCap) {
                                // 已满:拍照钮置灰,上层透明点击层仍把点击交给 camera.take()。
                                Box(Modifier.width(RIDE_COMPACT_ACTION_W), contentAlignment = Alignment.TopStart) {
                                    RideCompactAction(label, shootTag, Icons.Filled.PhotoCamera, {}, enabled = false)
                                    Box(Modifier.matchParentSize().clickable(onClickLabel = shootTag, onClick = { cam?.take() }))
                                }
                            } else RideCompactAction(label, shootTag, Icons.Filled.PhotoCamera, { cam?.take() }, Modifier.width(RIDE_COMPACT_ACTION_W))
                        }
                        // Here the share button and the stop button are both weighted 1f, so they
                        // split the row evenly. This button uses RIDE_PRIMARY_LANDSCAPE height
                        // instead of secondaryH.
                        RideLive.ParkedActions.SHARE_ONLY -> WildSecondaryButton("分享这一刻", onShareMoment, Modifier.weight(1f), height = RIDE_PRIMARY_LANDSCAPE, icon = Icons.Filled.IosShare)
                        RideLive.ParkedActions.BOTH -> {
                            // 拍照 + 分享这一刻 并排。
                            val baseLabel = if (photoCount > 0) "拍照 $photoCount/9" else "拍照"
                            if (atCap) {
                                // 已满:拍照钮置灰,上层透明点击层仍把点击交给 camera.take()。
                                Box(Modifier.width(RIDE_COMPACT_ACTION_W), contentAlignment = Alignment.TopStart) {
                                    RideCompactAction(baseLabel, shootTag, Icons.Filled.PhotoCamera, {}, enabled = false)
                                    Box(Modifier.matchParentSize().clickable(onClickLabel = shootTag, onClick = { cam?.take() }))
                                }
                            } else RideCompactAction(baseLabel, shootTag, Icons.Filled.PhotoCamera, { cam?.take() }, Modifier.width(RIDE_COMPACT_ACTION_W))
                            // Share shows a shorter visible label and passes the longer text as
                            // its tag.
                            RideCompactAction("分享", "分享这一刻", Icons.Filled.IosShare, onShareMoment, Modifier.width(RIDE_COMPACT_ACTION_W))
                        }
                        RideLive.ParkedActions.NONE -> Unit
                    }
                    // Comes after the secondary actions, so the stop button always sits at the
                    // row's end.
                    WildPrimaryButton("结束并保存", onStop, Modifier.weight(1f), height = primaryH, color = AppColors.danger)
                }
            } else run {
                // 竖屏:次级动作在上,主钮「结束并保存」在下;pair 内两钮高 37dp。
                if (actions != RideLive.ParkedActions.NONE) {
                    // A single lambda serves both SHOOT_ONLY and the pair. It passes !atCap as the
                    // enabled flag, so the button is disabled once the photo limit is reached.
                    val shootBtn: @Composable (Modifier) -> Unit = { modifier ->
                        WildSecondaryButton(shootTag, { cam?.take() }, modifier, !atCap, secondaryH, Icons.Filled.PhotoCamera)
                    }
                    when (actions) {
                        RideLive.ParkedActions.SHOOT_ONLY -> {
                            shootBtn(Modifier)
                        }
                        RideLive.ParkedActions.BOTH -> {
                            // ButtonPair supplies each button's modifier and spaces the two
                            // buttons by btnGap. Each PairButton label matches the text of the
                            // button it wraps.
                            ButtonPair(
                                PairButton(shootTag, content = { modifier -> shootBtn(modifier) }),
                                PairButton("分享这一刻", content = { modifier ->
                                    WildSecondaryButton("分享这一刻", onShareMoment, modifier, height = secondaryH, icon = Icons.Filled.IosShare)
                                }),
                                gap = btnGap
                            )
                        }
                        RideLive.ParkedActions.SHARE_ONLY -> {
                            WildSecondaryButton("分享这一刻", onShareMoment, icon = Icons.Filled.IosShare, height = secondaryH)
                        }
                        RideLive.ParkedActions.NONE -> Unit
                    }
                    // The gap exists only when some secondary action is shown, so with NONE the
                    // stop button sits at the top of this block.
                    Spacer(Modifier.size(btnGap))
                }
                WildPrimaryButton("结束并保存", onStop, height = primaryH, color = AppColors.danger)
            }
        } else run {
            // 巡航行放在「开始记录」上方。
            cruiseRow?.let { cruiseStatus ->
                CruiseStartRow(cruiseStatus, onCruiseToggle)
                // The Spacer sits inside let, so the 14dp gap disappears together with the cruise
                // row when cruiseRow is null.
                Spacer(Modifier.size(14.dp))
            }
            WildPrimaryButton("开始记录", onStart, height = primaryH)
            // 用途说明放在「开始记录」下方。
            if (showPurposeNote) {
                // This 8dp gap is added only together with the note.
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "显示你的位置、记录轨迹都需要精确位置。轨迹默认只保存在这台手机上;开启「云端同步」或点「发布到社区」时才会上传。",
                    style = WtType.micro,
                    color = AppColors.sub
                )
            }
        }
        // The brand text appears only in portrait and is aligned to the end through the scope. It
        // follows the buttons of either state, recording or not.
        if (!landscape) {
            Spacer(Modifier.size(8.dp))
            Text(
                "野径 GalneVia",
                style = WtType.micro,
                modifier = with(scope) { Modifier.align(Alignment.End) },
                color = AppColors.sub
            )
        }
    }

}
