package cn.galnevia.app.ui.tracks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.CruiseLimitView
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RideLive
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.common.RIDE_PRIMARY_LANDSCAPE
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.share.TripCamera
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/** 横屏紧凑动作钮(拍照 / 分享)的宽度。 */
internal val RIDE_COMPACT_ACTION_W = 64.dp

/**
 * 录制页底部的骑行仪表卡:状态行、速度与里程、指标(可拖动展开/收起),底栏为开始 / 拍照 / 分享 / 结束。
 * 横屏([compact])时底栏钉在卡片底部,内容在其上方滚动。
 */
@Composable
internal fun RideDashCard(
    recording: Boolean,
    distanceM: Int,
    durationS: Int,
    liveKmh: Int,
    maxKmh: Int,
    speedPaused: Boolean,
    trackOff: Boolean,
    altM: Double,
    ascentM: Int,
    rideIdx: Int,
    elevation: ElevationStrip?,
    motion: RideMotion,
    onStart: () -> Unit,
    onStop: () -> Unit,
    tripCamera: TripCamera?,
    onOpenMoment: () -> Unit,
    cardExpanded: Boolean,
    onCardExpandedChange: (Boolean) -> Unit,
    showZeroCoffee: Boolean,
    recordingWithoutLocation: Boolean,
    offsetX: Float,
    cruiseRowState: CruiseRowState?,
    onCruiseToggle: (Boolean) -> Unit,
    currentCruiseLimit: CruiseLimitView?,
    compact: Boolean,
    compactMoving: Boolean,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val dragPx = remember { Animatable(0f) }
    // The card grows by the rubber-banded drag toward the other state (see RideCardDrag.lift).
    val lift = remember(cardExpanded, density) {
        {
            val yDp = with(density) { dragPx.value.toDp().value }
            with(density) { (-RideCardDrag.lift(yDp, cardExpanded)).coerceAtLeast(0f).dp.toPx() }
        }
    }
    val footer = RideDashCardFooter(
        recording = recording,
        tripCamera = tripCamera,
        parked = speedPaused,
        distanceM = distanceM,
        landscape = compact,
        btnGap = 10.dp,
        onShareMoment = onOpenMoment,
        secondaryH = 37.dp,
        onStop = onStop,
        primaryH = if (compact) RIDE_PRIMARY_LANDSCAPE else 56.dp,
        cruiseRow = cruiseRowState,
        onCruiseToggle = onCruiseToggle,
        onStart = onStart,
        showPurposeNote = recordingWithoutLocation && !recording,
    )
    val content = RideDashCardColumnContent(
        pinnedFooter = compact,
        scope = scope,
        dragPx = dragPx,
        density = density,
        isExpanded = cardExpanded,
        onExpandedChange = onCardExpandedChange,
        compactMoving = compactMoving,
        footer = { footer(this) },
        lift = lift,
        distanceM = distanceM,
        // A lost signal shows no live speed.
        liveSpeedKmh = if (trackOff) 0 else liveKmh,
        limit = currentCruiseLimit,
        nothingSaved = showZeroCoffee,
        recording = recording,
        parked = speedPaused,
        rideIndex = rideIdx,
        durationS = durationS,
        altitudeM = altM,
        ascentM = ascentM,
        maxSpeedKmh = maxKmh,
        elevation = elevation ?: ElevationStrip(emptyList(), 0.0, weak = true),
        motion = motion,
    )
    Surface(
        modifier = Modifier.fillMaxWidth().offset(x = offsetX.dp),
        shape = RoundedCornerShape(20.dp),
        color = AppColors.card,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            with(content) { invoke() }
        }
    }
}

/** 卡片顶部的拖动把手:上拖展开、下拖收起,松手时交回速度与位移。 */
@Composable
internal fun RideCardGrabber(onDrag: (Float) -> Unit, onDragEnd: (Float, Float) -> Unit) {
    val tracker = remember { VelocityTracker() }
    val total = remember { floatArrayOf(0f) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(20.dp)
            .semantics { contentDescription = "拖动展开或收起" }
            .pointerInput(onDrag, onDragEnd) {
                detectVerticalDragGestures(
                    onDragStart = { tracker.resetTracking(); total[0] = 0f },
                    onDragEnd = { onDragEnd(tracker.calculateVelocity().y, total[0]) },
                    onDragCancel = { onDragEnd(0f, total[0]) },
                ) { change, dy ->
                    tracker.addPosition(change.uptimeMillis, change.position)
                    total[0] += dy
                    onDrag(dy)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(width = 36.dp, height = 4.dp).background(AppColors.line, CircleShape))
    }
}

/** 横屏:内容区在上方滚动(收起态可附动态指标),底栏钉在下方。 */
@Composable
internal fun RideLandscapeBody(
    bodyModifier: Modifier,
    body: @Composable ColumnScope.() -> Unit,
    collapsedMetrics: (@Composable () -> Unit)?,
    footer: @Composable ColumnScope.() -> Unit,
) {
    Column(bodyModifier.verticalScroll(rememberScrollState()).padding(16.dp, 10.dp, 16.dp, 8.dp)) {
        body()
        if (collapsedMetrics != null) {
            Spacer(Modifier.size(10.dp))
            collapsedMetrics()
        }
    }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) { footer() }
}

/** 横屏收起态的骑行动态行。 */
@Composable
internal fun RideDashCardMotion(motion: RideMotion) = RideMotionRow(motion)

/** 空 Layout 的测量规则:高度取 [lift](像素),卡片随拖动被拉高。 */
internal class RideDashCardLiftPolicy(private val lift: () -> Float) : MeasurePolicy {
    override fun androidx.compose.ui.layout.MeasureScope.measure(
        measurables: List<androidx.compose.ui.layout.Measurable>,
        constraints: androidx.compose.ui.unit.Constraints,
    ): androidx.compose.ui.layout.MeasureResult {
        val h = lift().roundToInt().coerceIn(0, if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE)
        return layout(constraints.minWidth, h) {}
    }
}

/** 录制中的呼吸红点。 */
@Composable
internal fun BreathingDot() {
    val t = rememberInfiniteTransition(label = "breathing")
    val a by t.animateFloat(1f, 0.3f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "breathing_alpha")
    Box(Modifier.size(8.dp).alpha(a).background(AppColors.danger, CircleShape))
}

/** 单行放得下就单行(必要时字号缩到 [minScaleX]),再放不下就折行。 */
@Composable
internal fun FitOrWrapText(
    text: String,
    style: TextStyle,
    color: Color,
    minScaleX: Float,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val natural = remember(text, style) { measurer.measure(text, style, softWrap = false, maxLines = 1).size.width }
        val max = constraints.maxWidth
        val scale = if (natural <= 0 || natural <= max) 1f else max.toFloat() / natural
        if (scale >= minScaleX) {
            Text(text, style = style.copy(fontSize = style.fontSize * scale), color = color, maxLines = 1, softWrap = false)
        } else {
            Text(text, style = style, color = color)
        }
    }
}

/** 展开 / 收起指标。 */
@Composable
internal fun RideCardToggle(isExpanded: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.size(32.dp)) {
        Icon(
            if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (isExpanded) "收起" else "展开",
            tint = AppColors.sub,
        )
    }
}

/** 大字:当前速度(超限速标红,旁附限速)与里程。 */
@Composable
internal fun RideHeroRow(
    speedValue: String,
    distNum: String,
    distUnit: String,
    limit: CruiseLimitView?,
    isOver: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
            Text(
                speedValue,
                color = if (isOver) AppColors.danger else AppColors.ink,
                fontSize = 44.sp, fontWeight = FontWeight.Black, maxLines = 1,
            )
            Spacer(Modifier.size(4.dp))
            Text("km/h", color = AppColors.sub, style = WtType.caption, modifier = Modifier.padding(bottom = 8.dp))
            if (limit != null) {
                Spacer(Modifier.size(8.dp))
                Text(
                    (if (limit.moto) "摩托限速 " else "限速 ") + limit.kmh,
                    color = if (isOver) AppColors.danger else AppColors.sub,
                    style = WtType.caption,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        }
        Text(distNum, color = AppColors.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.size(4.dp))
        Text(distUnit, color = AppColors.sub, style = WtType.caption, modifier = Modifier.padding(bottom = 6.dp))
    }
}

/** 行驶中的紧凑态:只显示时长。 */
@Composable
internal fun RideTimeCell(durationSeconds: Int) {
    RideDashStat(
        valueText = RideLive.stopwatch(durationSeconds),
        unitText = null,
        label = "时长",
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 横屏统计行:时长、海拔、爬升、最高、均速。 */
@Composable
internal fun RideLandscapeStats(durationS: Int, altitudeM: Double, ascentM: Int, maxSpeedKmh: Int, distanceM: Int) {
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
        RideDashStat(RideLive.stopwatch(durationS), null, "时长", Modifier.weight(1f))
        RideStatDivider()
        RideDashStat(Fmt.reading(altitudeM) ?: "--", "m", "海拔", Modifier.weight(1f))
        RideStatDivider()
        RideDashStat(ascentM.toString(), "m", "爬升", Modifier.weight(1f))
        RideStatDivider()
        RideDashStat(maxSpeedKmh.toString(), "km/h", "最高", Modifier.weight(1f))
        RideStatDivider()
        RideDashStat(TrackMath.avgKmh(distanceM, durationS).toString(), "km/h", "均速", Modifier.weight(1f))
    }
}

/** 近 5 km 海拔带,右侧为当前海拔与累计爬升。 */
@Composable
internal fun RideElevationRow(elevation: ElevationStrip, altitudeM: Double, ascentM: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ElevationLiveBar(elevation, Modifier.weight(1f))
        Spacer(Modifier.size(12.dp))
        Column(horizontalAlignment = Alignment.End) {
            RideDashStat(Fmt.reading(altitudeM) ?: "--", "m", "海拔")
            Spacer(Modifier.size(4.dp))
            RideDashStat(ascentM.toString(), "m", "爬升")
        }
    }
}

/** 一项指标:数值(可带单位)与名称。 */
@Composable
internal fun RideDashStat(valueText: String, unitText: String?, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.semantics(mergeDescendants = true) {
            contentDescription = "$label $valueText" + (unitText?.let { " $it" } ?: "")
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(valueText, color = AppColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (unitText != null) {
                Spacer(Modifier.size(2.dp))
                Text(unitText, color = AppColors.sub, style = WtType.micro, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
        Text(label, color = AppColors.sub, style = WtType.micro)
    }
}

/** 指标之间的竖线。 */
@Composable
internal fun RideStatDivider() {
    Box(Modifier.padding(vertical = 4.dp).width(1.dp).fillMaxHeight().background(AppColors.line))
}

/** 横屏紧凑动作:图标在上、短名在下;[desc] 为读屏名。 */
@Composable
internal fun RideCompactAction(
    label: String,
    desc: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.width(RIDE_COMPACT_ACTION_W).height(RIDE_PRIMARY_LANDSCAPE)
            .semantics { contentDescription = desc },
        shape = RoundedCornerShape(14.dp),
        color = AppColors.card,
        border = androidx.compose.foundation.BorderStroke(1.dp, if (enabled) AppColors.brand.copy(alpha = 0.6f) else AppColors.line),
    ) {
        Column(
            Modifier.padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val tint = if (enabled) AppColors.brand else AppColors.brand.copy(alpha = 0.4f)
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
            Spacer(Modifier.size(4.dp))
            Text(label, color = tint, style = WtType.micro, maxLines = 1)
        }
    }
}

/** 录制页顶栏:返回、标题「随便溜溜」、行程记录入口(录制中不给)。 */
@Composable
internal fun RideHeader(onBack: () -> Unit, showTitle: Boolean, onOpenTripLog: (() -> Unit)?, recording: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = if (recording) "收起,继续记录" else "返回", tint = AppColors.ink)
        }
        Box(Modifier.weight(1f)) {
            if (showTitle) Text("随便溜溜", style = WtType.title, color = AppColors.ink)
        }
        if (onOpenTripLog != null) {
            IconButton(onClick = onOpenTripLog) {
                Icon(Icons.AutoMirrored.Filled.ListAlt, contentDescription = "行程记录", tint = AppColors.ink)
            }
        }
    }
}
