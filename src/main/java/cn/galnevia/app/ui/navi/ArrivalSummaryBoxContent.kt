/*
 * Renders the scrollable summary shown when a ride ends, built only from values fixed at
 * construction. The host builds one instance, then calls it like a composable from inside a
 * BoxWithConstraints, passing that scope so the column knows the available height. Almost
 * everything is read-only. The only output is through two MutableState fields: sharingFirstRide is
 * set to true by the first-ride card, and photoShare receives a photo stamp from the photo strip.
 * The host is expected to observe these.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Motorcycle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.StatItem
import cn.galnevia.app.ui.common.StatStrip
import cn.galnevia.app.ui.share.TripCamera
import cn.galnevia.app.ui.share.TripPhotoStrip
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.NavRideCapture

/**
 * 结束/到达总结浮层的内容：到达卡、里程/用时/均速统计、首骑认领卡、行程照片条、
 * 骑行数据块、已保存轨迹提示与打卡提示。[arrived] 区分标题文案。
 */
internal class ArrivalSummaryBoxContent(
    private val scroll: ScrollState,
    private val distanceM: Int,
    private val durationS: Int,
    private val rideData: NavRideCapture?,
    private val savedTrack: RecordedTrack?,
    private val frModel: FirstRideClaimModel?,
    private val photoTripId: String?,
    private val camera: TripCamera?,
    private val canShareCard: Boolean,
    private val arrived: Boolean,
    private val checkinRid: String?,
    private val destName: String,
    private val sharingFirstRide: MutableState<Boolean>,
    private val photoShare: MutableState<Long>
) {

    /**
     * The BoxWithConstraintsScope parameter is used only for maxHeight. Nothing is returned; user
     * actions surface solely as writes to sharingFirstRide and photoShare.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
                // Because heightIn follows verticalScroll, the minimum applies to the scrolled
                // content rather than the viewport. Content taller than maxHeight still scrolls,
                // while shorter content gains room for the CenterVertically arrangement.
                Column(
                    modifier = Modifier
                        .verticalScroll(scroll)
                        // 最小高度撑满容器，内容较矮时也能垂直居中
                        .heightIn(min = boxScope.maxHeight)
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
                ) {
                    // 到达卡
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        color = AppColors.card,
                        tonalElevation = 0.dp,
                        shadowElevation = 2.dp
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The icon is decorative, so contentDescription is null and the two
                            // texts below carry the meaning. A flag marks an arrival, a motorcycle
                            // an ended ride.
                            Icon(
                                imageVector = if (arrived) Icons.Filled.Flag else Icons.Filled.Motorcycle,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp),
                                tint = AppColors.brand
                            )
                            // destName appears only when arrived is true; otherwise it is unused.
                            Text(
                                text = if (arrived) "已到达 $destName" else "本次骑行已结束",
                                color = AppColors.ink,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                text = if (arrived) "骑行结束,一路顺风" else "已记录到这里,随时可以接着骑",
                                color = AppColors.sub,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // 里程/用时，有骑行数据或已保存轨迹时再加均速
                    StatStrip(
                        buildList {
                            // distanceM and durationS are passed raw to the formatters. The same
                            // two values feed the average below, so all three stats agree.
                            add(StatItem(Fmt.rideKmValue(distanceM), "里程", "km"))
                            add(StatItem(Fmt.hm(durationS), "用时"))
                            // The average is added only when ride data or a saved track exists.
                            // With both null the strip shows just two items, distance and time.
                            if (rideData != null || savedTrack != null) add(StatItem(TrackMath.avgKmh(distanceM, durationS).toString(), "均速", "km/h"))
                        }
                    )
                    if (frModel != null) {
                        // Sharing only flips the flag to true. Nothing in this class sets it back
                        // to false.
                        FirstRideClaimCard(frModel, onShare = { sharingFirstRide.value = true })
                    }
                    if (photoTripId != null) {
                        // onOpen and onMore both write a photo stamp into photoShare, so either
                        // path ends in the same host-side share handling.
                        TripPhotoStrip(
                            tripId = photoTripId, camera = camera,
                            onOpen = { photoShare.value = it.stamp },
                            // 不能分享打卡卡时，改为分享本行程最后一张照片
                            onMore = if (!canShareCard) {
                                {
                                    // The list is read when onMore fires, not during composition,
                                    // so photos added since then are included. An empty list gives
                                    // null from lastOrNull and leaves photoShare unchanged. When
                                    // canShareCard is true, onMore is null.
                                    TripPhotoStore.list(photoTripId).lastOrNull()?.let { photo ->
                                        photoShare.value = photo.stamp
                                    }
                                }
                            } else null
                        )
                    }
                    // The detailed data block needs rideData; a saved track alone does not show
                    // it.
                    if (rideData != null) NavRideDataBlock(rideData)
                    // A saved track with a null title shows no note, although it still enables the
                    // average-speed stat.
                    savedTrack?.title?.let { title ->
                        Text(
                            text = "已保存为轨迹「${title}」,可在「我的 · 行程记录」查看",
                            color = AppColors.sub,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // 未到达且有可打卡路线时，提示骑完全程后去打卡
                    if (!arrived && checkinRid != null) {
                        // The check-in hint requires both !arrived and a non-null checkinRid. When
                        // arrived is true the hint is hidden even if a route id is present.
                        Text(
                            text = "骑完全程后,可在路线详情页打卡计入足迹",
                            color = AppColors.sub,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
    }
}
