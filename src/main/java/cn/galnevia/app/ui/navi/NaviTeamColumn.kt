/*
 * Draws the teammate column: a vertical track with avatar pins, a tappable explanation bubble for
 * the picked pin, and a set of alert pills. NaviTeamColumn keeps the selected pin id in one
 * MutableState, stacks the pins through TeamBarLayout.stack, and hands the stacked layout, track
 * geometry and that state to NaviTeamColumnBoxContent. PinSprite draws one pin bitmap with an
 * invisible touch square over it. PickedPinContent shows the Bubble and clears the shared
 * selection when the bubble is tapped, and a timer in NaviTeamColumn also clears it after
 * EXPLAIN_MS.
 */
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
import cn.galnevia.app.ui.rally.TeamBarLayout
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
/**
 * 6000 ms, so a selection is cleared six seconds after it was last changed.
 */
private const val EXPLAIN_MS = 6000L
/**
 * Side in dp of the square touch target centred on each pin, whatever size the pin bitmap has.
 */
private const val HIT = 36f
private const val PILL_ROW_DP = 28f
private const val TEXT_MAX_FONT_SCALE = 1.5f

/** 小字样式：10sp Medium，行高 10sp，platformStyle 显式不含字体内边距。 */
private val CAP_TEXT = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium,
    lineHeight = 10.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))

/** 次要文字色：卡片色 70% 不透明度。 */
private val SUB = AppColors.card.copy(alpha = 0.7f)

internal val CAPSULE = RoundedCornerShape(26.dp)

private val PILL = RoundedCornerShape(14.dp)

/** 气泡底色：墨色 92% 不透明度。 */
private val BUBBLE_BG = AppColors.ink.copy(alpha = 0.92f)

/** 竖轨宽度。 */
internal val TRACK_W = 4.dp

/** 竖条宽度(dp)。 */
private const val BAR_W = 32f

/**
 * 第 2 列合成：按 frame 高度算出轨长，图钉沿轨堆叠；点头像弹出说明气泡。
 */
@Composable
fun NaviTeamColumn(
    model: TeamBarModel,
    frame: TeamColumnLayout.Frame,
    modifier: Modifier = Modifier,
    laneBottomDp: Float? = null,
    columnLeftDp: Float = TeamColumnLayout.LEFT_DP,
    selectedId: String? = null,
    autoDismiss: Boolean = true,
) {
    // This is the raw pixels-per-dp factor, passed down as a Float so PinSprite can turn bitmap
    // pixel sizes into dp.
    val density = LocalDensity.current.density
    // selectedId only seeds the state; taps and the timer are the only writers afterwards.
    val selected = remember { mutableStateOf(selectedId) }
    // 选中后 EXPLAIN_MS 自动收起；副作用随 key 自取消。autoDismiss 为假时常驻。
    LaunchedEffect(selected.value) {
        // A new selection cancels any pending delay and restarts the full countdown. autoDismiss
        // is not a key, so changing it does not restart a countdown already running.
        if (selected.value != null && autoDismiss) {
            delay(EXPLAIN_MS)
            // Writing null changes the key, so the effect relaunches, finds null and ends at once.
            selected.value = null
        }
    }
    // 布局只随 model 与轨长变化（选中不重算）。
    val trackLen = TeamColumnLayout.trackLenDp(frame.heightDp)
    // Pins are positioned along the track from this top, which sits TRACK_INSET_DP below the frame
    // top.
    val trackTop = frame.topDp + TeamColumnLayout.TRACK_INSET_DP
    // Keyed on the computed track length rather than frame, so a height change that yields the
    // same length does not restack.
    val stacked = remember(model, trackLen) {
        TeamBarLayout.stack(model.pins.map {
            // Each pin becomes an item with its user id, a y from its ratio along the track, a
            // size that depends on isMe, and its priority, in model order.
            TeamBarLayout.Item(it.info.userId, TeamColumnLayout.yDp(it.ratio, trackLen), TeamColumnLayout.pinSizeDp(it.info.isMe), it.priority)
        })
    }
    // Null when nothing is selected or when no pin carries the selected id. The state keeps the id
    // until a tap or the timer clears it.
    val picked = model.pins.firstOrNull { it.info.userId == selected.value }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The column's right edge is left plus BAR_W: with a left of 10 dp it is 42 dp.
        NaviTeamColumnBoxContent(
            columnLeftDp, frame, BAR_W, model, stacked, columnLeftDp + BAR_W, trackTop, trackLen,
            density, laneBottomDp, picked, selected,
        )
    }
}

/**
 * 队友图钉精灵：位图按锚点对齐到 (xDp, yDp)，其上叠一个 HIT 见方的可点击语义盒。
 */
@Composable
internal fun PinSprite(info: TeamPinInfo, density: Float, xDp: Float, yDp: Float, onTap: () -> Unit) {
    val style = remember(info.isMe) { TeamPinStyle.column(info.isMe) }
    // 缓存键：首字|状态|本人|到达，另随密度重绘。
    val pic = remember("${info.initial}|${info.status}|${info.isMe}|${info.arrived}", density) {
        TeamPinRenderer.render(
            info, style, density,
        )
    }
    val ibmp = remember(pic) { pic.bitmap.asImageBitmap() }
    // anchorY is a fraction of the bitmap height: 0.5 × 96 px ÷ density 3 gives 16 dp.
    val ah = (pic.anchorY * pic.bitmap.height / density).dp // 锚点到位图顶的距离
    val dwx = (pic.bitmap.width / density).dp
    val dhy = (pic.bitmap.height / density).dp
    // A lambda offset converts to pixels at layout time. The keys rebuild it when the position or
    // bitmap size changes.
    val imgOffset = remember<Density.() -> IntOffset>(xDp, yDp, dwx, ah) {
        {
            // Example: xDp 20 with a 32 dp wide bitmap gives a left edge of 4 dp. yDp 100 with ah
            // 16 gives a top of 84 dp, so the anchor lands exactly on (xDp, yDp).
            IntOffset((xDp.dp - dwx / 2).toPx().roundToInt(), (yDp.dp - ah).toPx().roundToInt())
        }
    }
    Image(ibmp, null,
        Modifier.offset(imgOffset).size(dwx, dhy))
    // 触摸盒：以 (xDp, yDp) 为中心，边长 HIT。
    val hit = HIT.dp
    val boxOffset = remember<Density.() -> IntOffset>(xDp, yDp) {
        {
            // With HIT 36 and xDp 20, the box spans 2 to 38 dp, centred on the pin regardless of
            // bitmap size.
            IntOffset((xDp.dp - hit / 2).toPx().roundToInt(), (yDp.dp - hit / 2).toPx().roundToInt())
        }
    }
    // Declared after the image, so it draws above it and receives the touch. indication is null,
    // so tapping shows no ripple.
    Box(Modifier.offset(boxOffset).size(hit).semantics {
        contentDescription = info.a11y
        role = Role.Button
    }.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onTap)
    )
}

/** 提示药丸：危险色或警示色底，带细边框，以礼貌方式播报。 */
@Composable
private fun AlertPill(seg: HeaderSeg) {
    // Any tone other than DANGER falls back to the warning colours.
    val danger = seg.tone == HeaderTone.DANGER
    // Background is applied before padding, so the fill and border enclose the padded text. The
    // polite live region lets screen readers announce text changes without interrupting.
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
            // The path runs top-right, mid-left, bottom-right, making a 6×10 dp triangle whose tip
            // points left.
            val path = Path().apply {
                moveTo(size.width, 0f); lineTo(0f, size.height / 2f)
                lineTo(size.width, size.height); close()
            }
            drawPath(path, BUBBLE_BG)
        }
        // clickable sits before padding, so the whole padded bubble responds to taps, not just the
        // glyphs.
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
    // Pills are emitted straight into the caller's layout with no container of their own. An empty
    // list emits nothing.
    segs.forEach { AlertPill(it) }
}

/** 点中的队友针:说明气泡(名字 · 状态),再点收起。 */
@Composable
internal fun PickedPinContent(pick: TeamBarPin, selected: MutableState<String?>) {
    // Clearing the state makes picked null on the next recomposition and relaunches the timer
    // effect, which then does nothing.
    Bubble(pick.info.explain) { selected.value = null }
}
