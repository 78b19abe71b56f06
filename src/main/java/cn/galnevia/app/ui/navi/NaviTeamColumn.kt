package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.rally.HeaderSeg
import cn.galnevia.app.ui.rally.TeamBarPin
import cn.galnevia.app.ui.rally.HeaderTone
import cn.galnevia.app.ui.rally.TeamBarModel
import cn.galnevia.app.ui.rally.TeamColumnLayout
import cn.galnevia.app.ui.rally.TeamPinInfo
import cn.galnevia.app.ui.rally.TeamPinRenderer
import cn.galnevia.app.ui.rally.TeamPinStyle
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * Navi 第 2 列——队友列：竖轨 + 头像图钉 + [+N] 折叠 + 点头像说明气泡。
 * 选中后若 autoDismiss 为真，EXPLAIN_MS 内无变化即自动收起气泡。
 */
private const val CAP_MAX_FONT_SCALE = 1.3f
private const val COL2_CLEAR = 32f
private const val COL2_GAP = 3f
private const val EXPLAIN_MS = 6000L
private const val HIT = 36f
private const val PILL_ROW_DP = 28f
private const val TEXT_MAX_FONT_SCALE = 1.5f

/** 小字样式：10sp Medium，行高 10sp，platformStyle 显式不含字体内边距。 */
private val CAP_TEXT = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium,
    lineHeight = 10.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))

/** 次要文字色：卡片色 70% 不透明度。 */
private val SUB = AppColors.card.copy(alpha = 0.7f)

private val CAPSULE = RoundedCornerShape(26.dp)

private val PILL = RoundedCornerShape(14.dp)

/** 气泡底色：墨色 92% 不透明度。 */
private val BUBBLE_BG = AppColors.ink.copy(alpha = 0.92f)

/** 竖轨宽度。 */
private val TRACK_W = 4.dp

/**
 * 第 2 列合成：按 frame 高度算出轨长，图钉沿轨堆叠；点头像弹出说明气泡。
 */
@Composable
fun NaviTeamColumn(
    model: TeamBarModel,
    frame: TeamColumnLayout.Frame,
    modifier: Modifier = Modifier,
    anchorDp: Float? = null,
    selectedId: String? = null,
    autoDismiss: Boolean = true,
    xDp: Float = 10f,
) {
    val density = LocalDensity.current.density
    // selectedId only seeds the state. Later changes to the parameter are ignored because remember
    // has no key, so taps and the timer are the only writers afterwards.
    var selected by remember { mutableStateOf(selectedId) }
    // If selected matches no pin in the model, sel is null and no bubble shows, though the timer
    // still clears it.
    val sel = model.pins.firstOrNull { it.info.userId == selected }

    // 选中后 EXPLAIN_MS 自动收起；副作用随 key 自取消。autoDismiss 为假时常驻。
    LaunchedEffect(selected) {
        // The effect is keyed on selected only. Tapping the already selected pin does not restart
        // the delay, and changing autoDismiss does not cancel a delay already running.
        if (selected != null && autoDismiss) {
            delay(EXPLAIN_MS)
            selected = null
        }
    }
    // 布局只随 model 与轨长变化（选中不重算）。
    val segH = TeamColumnLayout.trackLenDp(frame.heightDp)
    val lay = remember(model, segH) {
        TeamColumnLayout.stack(model.pins, segH)
    }
    // 列顶在 frame 顶部下方 35dp。
    val topDp = frame.topDp + 35f
    val colW = 52f
    val right = xDp + colW
    BoxWithConstraints(modifier.fillMaxSize()) {
        // This is the center of the first pin slot. With xDp 10, cx is 10 + 3 + 18 = 31.
        val cx = xDp + COL2_GAP + HIT / 2
        // 竖轨：自列顶起，长度随 frame 高度。
        Box(
            Modifier
                .offset(x = cx.dp - TRACK_W / 2, y = topDp.dp)
                .size(TRACK_W, segH.dp)
                .background(SUB, CAPSULE)
        )
        // Row 0 sits at the bottom of the track and each further row is HIT higher, while pins in
        // a row step HIT to the right. With topDp 35 and segH 200, row 0 is at y 235 and row 1 at
        // y 199.
        lay.rows.forEachIndexed { k, row ->
            row.forEachIndexed { i, pin ->
                PinSprite(pin.info, density, cx + i * HIT,
                    topDp + segH - k * HIT, { selected = pin.info.userId })
            }
        }
        if (lay.extraCount > 0) {
            // The +N pill sits PILL_ROW_DP above the column top, with its left edge at xDp +
            // COL2_GAP.
            Text(
                "+${lay.extraCount}",
                modifier = Modifier
                    .offset(x = (cx - HIT / 2).dp, y = (topDp - PILL_ROW_DP).dp)
                    .size(HIT.dp, PILL_ROW_DP.dp)
                    .background(BUBBLE_BG, CAPSULE),
                color = SUB, style = CAP_TEXT,
            )
        }
        model.alert?.let { seg ->
            Box(Modifier.offset(x = xDp.dp, y = frame.topDp.dp)) { AlertPill(seg) }
        }
        // 气泡面板：贴在本列右侧，宽度不超出可用区域。
        sel?.let { pin ->
            Box(
                Modifier
                    .offset(x = right.dp, y = (anchorDp ?: topDp).dp)
                    .widthIn(max = (maxWidth - right.dp).coerceAtLeast(0.dp))
            ) {
                // Tapping the bubble clears the selection, which hides it at once.
                Bubble(pin.info.a11y) { selected = null }
            }
        }
    }
}

/**
 * 队友图钉精灵：位图按锚点对齐到 (xDp, yDp)，其上叠一个 HIT 见方的可点击语义盒。
 */
@Composable
private fun PinSprite(info: TeamPinInfo, density: Float, xDp: Float, yDp: Float, onTap: () -> Unit) {
    val style = remember(info.isMe) { TeamPinStyle.column(info.isMe) }
    // 缓存键：首字|状态|本人|到达，另随密度重绘。
    val pic = remember("${info.initial}|${info.status}|${info.isMe}|${info.arrived}", density) {
        TeamPinRenderer.render(
            info, style, density,
        )
    }
    val ibmp = remember(pic) { pic.bitmap.asImageBitmap() }
    // Bitmap sizes are in pixels, so dividing by density gives dp. A height of 120px, anchorY 0.9
    // and density 3 give ah = 36dp.
    val ah = (pic.anchorY * pic.bitmap.height / density).dp // 锚点到位图顶的距离
    val dwx = (pic.bitmap.width / density).dp
    val dhy = (pic.bitmap.height / density).dp
    // Puts the image's horizontal center and anchor point on (xDp, yDp), rounded to whole pixels.
    val imgOffset = remember<Density.() -> IntOffset>(xDp, yDp, dwx, ah) {
        {
            IntOffset((xDp.dp - dwx / 2).toPx().roundToInt(), (yDp.dp - ah).toPx().roundToInt())
        }
    }
    // The image has no content description because the touch box below carries info.a11y.
    Image(ibmp, null,
        Modifier.offset(imgOffset).size(dwx, dhy))
    // 触摸盒：以 (xDp, yDp) 为中心，边长 HIT。
    val hit = HIT.dp
    val boxOffset = remember<Density.() -> IntOffset>(xDp, yDp) {
        {
            IntOffset((xDp.dp - hit / 2).toPx().roundToInt(), (yDp.dp - hit / 2).toPx().roundToInt())
        }
    }
    Box(Modifier.offset(boxOffset).size(hit).semantics {
        contentDescription = info.a11y
        role = Role.Button
    }.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onTap)
    )
}

/** 提示药丸：危险色或警示色底，带细边框，以礼貌方式播报。 */
@Composable
private fun AlertPill(seg: HeaderSeg) {
    // Any tone other than DANGER uses the warn colors.
    val danger = seg.tone == HeaderTone.DANGER
    Text(
        text = seg.text,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            .background(if (danger) AppColors.danger else AppColors.warn,
                PILL)
            .border(1.dp, AppColors.card.copy(alpha = 0.9f),
                PILL)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (danger) AppColors.card else AppColors.ink,
        fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp,
    )
}

/**
 * 说明气泡：深色底亮字，左侧三角箭头；点击气泡触发 onHit。
 */
@Composable
private fun Bubble(text: String, onHit: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 左向箭头：Canvas 画三角指回本列。
        Canvas(Modifier.size(6.dp, 10.dp)) {
            val path = Path().apply {
                // The apex is at the left middle and the base on the right edge, so the arrow
                // points back toward the column.
                moveTo(size.width, 0f); lineTo(0f, size.height / 2f)
                lineTo(size.width, size.height); close()
            }
            drawPath(path, BUBBLE_BG)
        }
        Text(
            text, modifier = Modifier
                .background(BUBBLE_BG, RoundedCornerShape(8.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onHit)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = AppColors.card, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, lineHeight = 18.sp,
        )
    }
}

/** 车队条旁的提示药丸列:按顺序一条一个药丸。 */
@Composable
internal fun NoticePills(segs: List<HeaderSeg>) {
    segs.forEach { AlertPill(it) }
}

/** 点中的队友针:说明气泡(名字 · 状态),再点收起。 */
@Composable
internal fun PickedPinContent(pick: TeamBarPin, selected: MutableState<String?>) {
    Bubble(pick.info.explain) { selected.value = null }
}
