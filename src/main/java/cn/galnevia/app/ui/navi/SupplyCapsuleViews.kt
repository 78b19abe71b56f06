/*
 * Draws the supply capsule on the navigation screen and the panel it opens, with all state held in
 * a SupplyCapsuleLayer. SupplyPillContent shows the pill for the layer's current capsule and
 * writes the pill's window bounds back into the layer. Tapping the pill opens the panel unless the
 * pill is dimmed. SupplyPanelContent then shows PanelOverlay, which places SupplyCapsulePanelCard
 * beside those bounds. The card's callbacks move the layer between the Rows, Confirm and Message
 * stages, or pass the chosen row to layer.via. supplyFakeRows builds synthetic rows of the same
 * Row type for fixtures.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.navi.AlongNaviWatch
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt

/** 补给胶囊:油 / 电图标 + 到下一站的距离;点开沿途站面板。 */
@Composable
fun SupplyCapsulePill(text: String, charge: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so the pill has fully round ends at any width. The
    // semantics description stands in for the whole pill, and that is why the icon gets a null
    // description.
    Surface(
        modifier = modifier.height(SupplyCapsuleSpec.HEIGHT_DP.dp)
            .semantics { contentDescription = SupplyCapsuleSpec.pillA11y(text, charge) },
        shape = RoundedCornerShape(50),
        color = AppColors.card,
        shadowElevation = 4.dp,
        onClick = onClick,
    ) {
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The icon is drawn 4 dp smaller than ICON_DP so that it fits inside the fixed pill
            // height.
            Icon(if (charge) Icons.Filled.EvStation else Icons.Filled.LocalGasStation, null,
                Modifier.size((SupplyCapsuleSpec.ICON_DP - 4).dp), tint = AppColors.supplyAccent)
            Text(text, color = AppColors.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/**
 * 面板浮层:半透明遮罩(点空白关闭),卡片落在胶囊 [pillBounds] 旁(胶囊在右半屏时贴在它左侧,
 * 否则在它上方);不知道胶囊在哪时居中。
 */
@Composable
fun PanelOverlay(pillBounds: Rect?, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The dim layer is drawn first so the card sits above it. A tap anywhere the card does not
        // cover reaches this layer and calls onDismiss. Passing a null indication means this tap
        // shows no ripple.
        Box(Modifier.fillMaxSize().background(AppColors.ink.copy(alpha = 0.25f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        val density = LocalDensity.current
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        // The card width comes from the same cardWidthDp rule that SupplyCapsulePanelCard uses, so
        // the placement below leaves room for the card's real width.
        val cardW = with(density) { SupplyCapsulePanelSpec.cardWidthDp(maxWidth.value).dp.toPx() }
        if (pillBounds == null) {
            Box(Modifier.align(Alignment.Center)) { content() }
        } else {
            val gap = with(density) { 8.dp.toPx() }
            // If the pill's centre is on the right half, the card ends one gap to the left of the
            // pill; otherwise it starts at the pill's left edge. Example with width 1080 px, card
            // 720 px and gap 24 px: a pill whose left edge is at 900 (centre 950) gives x = 900 −
            // 24 − 720 = 156.
            val x = if (pillBounds.center.x > wPx / 2) pillBounds.left - gap - cardW else pillBounds.left
            // The card starts 20% of the height above the pill, but never closer than one gap to
            // the top. A pill top of 300 px on a 2000 px screen gives −100, which is raised to 24.
            val top = (pillBounds.top - hPx * 0.2f).coerceAtLeast(gap)
            // x is clamped to [gap, width − card − gap]; in the example that range is [24, 312],
            // so 156 stays as it is. When the card is wider than the screen minus two gaps, the
            // upper bound is raised to gap and the card sits at the left gap.
            Box(Modifier.offset { IntOffset(x.coerceIn(gap, (wPx - cardW - gap).coerceAtLeast(gap)).roundToInt(), top.roundToInt()) }) { content() }
        }
    }
}

/** 面板卡:行列表 / 确认 / 提示三态。 */
@Composable
fun SupplyCapsulePanelCard(
    stage: SupplyPanelStage,
    rows: List<SupplyCapsule.Row>,
    charge: Boolean,
    onPick: (SupplyCapsule.Row) -> Unit,
    onBack: () -> Unit,
    onConfirm: (SupplyCapsule.Row) -> Unit,
    onHiFi: () -> Unit,
    onClose: () -> Unit,
) {
    val screenW = LocalConfiguration.current.screenWidthDp.toFloat()
    Surface(
        Modifier.width(SupplyCapsulePanelSpec.cardWidthDp(screenW).dp)
            .clickable(remember { MutableInteractionSource() }, null) {},
        shape = RoundedCornerShape(16.dp), color = AppColors.card, shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(vertical = 12.dp)) {
            when (stage) {
                SupplyPanelStage.Rows -> {
                    Text(SupplyCapsulePanelSpec.title(charge), Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    if (rows.isEmpty()) {
                        Text(SupplyCapsulePanelSpec.empty(charge), Modifier.padding(16.dp), color = AppColors.sub, fontSize = 13.sp)
                    } else {
                        // The list grows to at most VISIBLE_ROWS rows of fixed height; any further
                        // rows scroll inside that box.
                        Column(Modifier.heightIn(max = (SupplyCapsulePanelSpec.ROW_HEIGHT_DP * SupplyCapsulePanelSpec.VISIBLE_ROWS).dp)
                            .verticalScroll(rememberScrollState())) {
                            rows.forEach { r ->
                                Row(
                                    Modifier.fillMaxWidth().height(SupplyCapsulePanelSpec.ROW_HEIGHT_DP.dp)
                                        .then(if (r.tappable) Modifier.clickable { onPick(r) } else Modifier)
                                        .semantics { contentDescription = SupplyCapsulePanelSpec.rowA11y(r) }
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(r.distText, Modifier.width(SupplyCapsulePanelSpec.DIST_WIDTH_DP.dp), color = AppColors.sub, fontSize = 13.sp)
                                    Text(r.name, Modifier.weight(1f), color = if (r.tappable) AppColors.ink else AppColors.sub,
                                        fontSize = 14.sp, maxLines = 1)
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = AppColors.line)
                    Row(Modifier.fillMaxWidth()) {
                        // HIDE_TRIP calls onHiFi and HIDE_FOREVER calls onClose. The caller
                        // decides what each one does.
                        Text(SupplyCapsulePanelSpec.HIDE_TRIP, Modifier.weight(1f).clickable(onClick = onHiFi).padding(12.dp),
                            color = AppColors.sub, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Text(SupplyCapsulePanelSpec.HIDE_FOREVER, Modifier.weight(1f).clickable(onClick = onClose).padding(12.dp),
                            color = AppColors.sub, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                is SupplyPanelStage.Confirm -> {
                    // The Confirm stage carries the row that was picked, so confirming hands back
                    // the same row.
                    Text(SupplyCapsulePanelSpec.confirm(stage.row.name), Modifier.padding(16.dp),
                        color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.fillMaxWidth()) {
                        Text(SupplyCapsulePanelSpec.CANCEL, Modifier.weight(1f).clickable(onClick = onBack).padding(12.dp),
                            color = AppColors.sub, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Text(SupplyCapsulePanelSpec.VIA, Modifier.weight(1f).clickable { onConfirm(stage.row) }.padding(12.dp),
                            color = AppColors.brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                }
                is SupplyPanelStage.Message -> Text(stage.text, Modifier.fillMaxWidth().padding(16.dp),
                    color = AppColors.ink, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** 导航页上的补给面板:由 [SupplyCapsuleLayer] 的状态驱动。 */
@Composable
internal fun SupplyPanelContent(layer: SupplyCapsuleLayer) {
    // Nothing is composed while the panel is closed, so the overlay and its dim layer are gone
    // too.
    if (!layer.panelOpen) return
    PanelOverlay(layer.pillBounds, onDismiss = { layer.closePanel() }) {
        SupplyCapsulePanelCard(
            stage = layer.panelStage,
            rows = layer.panelRows,
            charge = layer.current?.charge ?: false,
            onPick = { layer.panelStage = SupplyPanelStage.Confirm(it) },
            onBack = { layer.panelStage = SupplyPanelStage.Rows },
            onConfirm = { layer.via(it) },
            onHiFi = {
                AlongNaviWatch.hideCapsuleThisTrip()
                layer.closePanel()
            },
            onClose = {
                // 「以后都不显示」在关面板时兑现,先提示去哪里能重新打开
                layer.pendingForever = true
                layer.showMessage(SupplyCapsulePanelSpec.FOREVER_HINT, SupplyCapsulePanelSpec.HINT_DWELL_MS)
            },
        )
    }
}

/** 导航页上的胶囊([slot] = 挂在 SDK 顶栏槽里);队友针压住时变淡、不吃点按。 */
@Composable
internal fun SupplyPillContent(layer: SupplyCapsuleLayer, slot: Boolean) {
    // With no current capsule, no pill is drawn and pillBounds keeps its previous value.
    val v = layer.current ?: return
    // Inside the SDK's top-bar slot the Box fills the slot so the pill is centred in it; outside a
    // slot it wraps the pill.
    Box(if (slot) Modifier.fillMaxSize() else Modifier, contentAlignment = Alignment.Center) {
        SupplyCapsulePill(
            v.text, v.charge,
            onClick = { if (!layer.dimmed) layer.openPanel() },
            modifier = Modifier.alpha(if (layer.dimmed) 0.35f else 1f)
                .onGloballyPositioned { layer.pillBounds = it.boundsInWindow() },
        )
    }
}

/** 夹具用的沿途站行:[n] 个,每隔 12 公里一个;[viaEnabled] 为假时都不能点。 */
internal fun supplyFakeRows(n: Int, charge: Boolean, viaEnabled: Boolean): List<SupplyCapsule.Row> =
    (0 until n).map { i ->
        val km = 0.6 + i * 12.0
        // Distances are 0.6 + 12·i km, so i = 0, 1, 2 gives 0.6, 12.6 and 24.6 km. Coordinates
        // move 0.1° in latitude and longitude per row, and names are numbered from 1. An n of zero
        // or less gives an empty list.
        SupplyCapsule.Row(
            name = if (charge) "充电站 ${i + 1} 号" else "加油站 ${i + 1} 号",
            distText = SupplyCapsule.distText(km), tappable = viaEnabled,
            lat = 30.27 + i * 0.1, lon = 120.07 + i * 0.1, stationKm = km,
        )
    }
