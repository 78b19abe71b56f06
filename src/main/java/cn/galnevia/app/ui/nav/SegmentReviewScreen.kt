package cn.galnevia.app.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AlongPhase
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.DestEdgeChoice
import cn.galnevia.app.data.DestRestriction
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MotoRule
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.theme.AppColors

/**
 * 分段审阅页:分段方案的走线预览、全程统计、沿途补给与逐段胶囊,底部「开始导航」。
 * 逐段的「走高速」开关回给 [onForce](段序号, 是否走高速)由宿主重新规划。
 */
@Composable
fun SegmentReviewScreen(
    plan: NavSegmentPlan,
    loading: Boolean,
    onForce: (Int, Boolean) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onMembership: () -> Unit = {},
    onResetForce: (() -> Unit)? = null,
    approach: NavSegmentPlan? = null,
    onApproachForce: (Int, Boolean) -> Unit = { _, _ -> },
    onResetApproachForce: (() -> Unit)? = null,
    joinedMidRoute: Boolean = false,
    routeKind: Boolean = false,
    destEdge: DestEdgeChoice? = null,
    onPickEdge: ((DestRestriction.Edge) -> Unit)? = null,
    onRestoreEnd: (() -> Unit)? = null,
    alongPhase: AlongPhase? = null,
    candidates: CandidateSet? = null,
    onSelectCandidate: (Int) -> Unit = {},
) {
    BackHandler(onBack = onCancel)
    val density = LocalDensity.current
    // The map bleeds under the start-side system inset (cutout / navigation bar in landscape).
    val bleedPx = WindowInsets.safeDrawing.getLeft(density, LocalLayoutDirection.current)
    val legs = (approach?.legs ?: emptyList()) + plan.legs
    // Totals fall back to the legs when the plan carries none.
    val totalM = plan.totalDistM.takeIf { it > 0 } ?: plan.legs.sumOf { it.distM }
    val totalS = plan.totalDurS.takeIf { it > 0 } ?: plan.legs.sumOf { it.durS }
    Surface(Modifier.fillMaxSize(), color = AppColors.bg) {
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            SegmentReviewBody(
                candidates = candidates,
                reviewScroll = rememberScrollState(),
                landscape = isLandscape(),
                hasGeometry = legs.any { !it.polyline.isNullOrBlank() },
                approach = approach,
                plan = plan,
                approachJoined = joinedMidRoute,
                bleedPx = bleedPx,
                density = density,
                totalKm = totalM / 1000.0,
                totalS = totalS,
                expressKm = plan.expressDistM / 1000.0,
                destEdge = destEdge,
                routeKind = routeKind,
                onPickEdge = onPickEdge,
                onUndoEdge = onRestoreEnd,
                reloading = loading,
                alongOverride = alongPhase,
                rules = plan.motoRules,
                onRestore = onResetForce,
                onRestoreApproach = onResetApproachForce,
                onToggleLeg = onForce,
                onToggleApproachLeg = onApproachForce,
                onStart = onStart,
                onUpgrade = onMembership,
                onCancel = onCancel,
                onSelectCandidate = onSelectCandidate,
            )
        }
    }
}

/** 全程统计卡的内容:全程 / 预计 / 段数·高速。 */
@Composable
fun SegmentReviewTotals(totalKm: Double, totalS: Int, plan: NavSegmentPlan, expressKm: Double) {
    Column { with(SegmentReviewStats(totalKm, totalS, plan, expressKm)) { Content() } }
}

/** 统计条的一栏:数值 + 说明。 */
@Composable
fun Stat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(label, color = AppColors.sub, fontSize = 11.sp, maxLines = 1)
    }
}

/** 多段时的接力提示:到了换段点会自动切到下一段。 */
@Composable
fun RelayNotice(plan: NavSegmentPlan) {
    Text(
        plan.texts?.header?.takeIf { it.isNotBlank() }
            ?: "共 ${plan.legs.size} 段,到了换段点会自动切到下一段,骑手不用操作。",
        color = AppColors.sub, fontSize = 12.sp, lineHeight = 18.sp,
    )
}

/** 摩托合规规划的用量注脚;没有闸门结论时不显示,免费号带开通会员入口。 */
@Composable
fun MotoUsageNote(verdict: GateVerdict?, onUpgrade: () -> Unit) {
    val v = verdict ?: return
    val note = v.chargedNote ?: v.message.takeIf { it.isNotBlank() && !v.needsSheet } ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(note, Modifier.weight(1f), color = AppColors.sub, fontSize = 11.sp)
        val upgrade = MotoGateCopy.secondary(v) as? MotoGateCopy.Secondary.Upgrade
        if (upgrade != null) TextButton(onClick = onUpgrade, content = motoGateSheetLambda1)
    }
}

/** 降级原因卡的内容。 */
@Composable
fun DegradedReason(plan: NavSegmentPlan) {
    Text(plan.reason.orEmpty(), color = AppColors.warnDeep, fontSize = 12.sp, lineHeight = 18.sp)
}

/** 一节的标题:图标 + 文字,可带「恢复推荐」。 */
@Composable
fun SectionHeader(icon: ImageVector, title: String, onRestore: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = AppColors.brand)
        Text(title, Modifier.weight(1f).padding(start = 6.dp), color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (onRestore != null) {
            Text(cn.galnevia.app.navi.ApproachCopy.RESTORE, Modifier.clickable(onClick = onRestore), color = AppColors.brand, fontSize = 12.sp)
        }
    }
}

/** 图例的一项:色点 + 文字。 */
@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(label, color = AppColors.sub, fontSize = 11.sp)
    }
}

/** 未选中的候选路线的颜色。 */
internal val candidateGrey: Color get() = AppColors.sub.copy(alpha = 0.55f)

/** 让地图向起始侧伸进 [bleedPx] 像素的系统边衬下。 */
internal fun bleedStart(modifier: Modifier, bleedPx: Int): Modifier = modifier.layout { m, c ->
    val w = if (c.hasBoundedWidth) c.maxWidth + bleedPx else c.maxWidth
    val p = m.measure(c.copy(minWidth = w.coerceAtMost(c.maxWidth + bleedPx), maxWidth = w))
    layout(c.maxWidth, p.height) { p.place(-bleedPx, 0) }
}

/** 段胶囊:服务端给了就用它,否则按规则。 */
internal fun capsuleLook(leg: NavLeg, rule: MotoRule): CapsuleLook {
    leg.capsule?.text?.takeIf { it.isNotBlank() }?.let { t ->
        return CapsuleLook(t, if (leg.capsule.tone == "ok") CapsuleTone.OK else CapsuleTone.WARN)
    }
    return when (rule) {
        MotoRule.MOTO, MotoRule.LEGACY_MOTO -> CapsuleLook("摩托可走", CapsuleTone.OK)
        MotoRule.CAR -> CapsuleLook("按汽车导航", CapsuleTone.WARN)
        MotoRule.TRANSIT_FORBIDDEN -> CapsuleLook("途经省份禁摩上高速", CapsuleTone.WARN)
        MotoRule.RIDER_EXPRESS -> CapsuleLook("骑手选了高速", CapsuleTone.WARN)
        MotoRule.UNKNOWN -> CapsuleLook("以现场标志为准", CapsuleTone.WARN)
        MotoRule.LEGACY_CAR -> CapsuleLook("按汽车导航", CapsuleTone.LEGACY_CAR)
    }
}

/** 规则胶囊。 */
@Composable
fun MotoRuleCapsule(look: CapsuleLook, modifier: Modifier = Modifier) {
    val c = when (look.tone) {
        CapsuleTone.OK -> AppColors.brand
        CapsuleTone.WARN -> AppColors.warnDeep
        CapsuleTone.LEGACY_CAR -> AppColors.sub
    }
    Text(
        look.text, modifier.background(c.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = c, fontSize = 11.sp, maxLines = 1,
    )
}

/** 逐段卡:起止、路面、距离 · 用时 + 规则胶囊、原因;能换走法的段带「走高速」开关。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LegCard(leg: NavLeg, look: CapsuleLook, reloading: Boolean, onToggle: (Int, Boolean) -> Unit) {
    cn.galnevia.app.ui.common.WtCard(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(if (leg.isExpress) AppColors.roadExpress else AppColors.roadNational, CircleShape))
            Text(
                listOf(leg.from, leg.to).map { it?.takeIf { s -> s.isNotBlank() } ?: "途中" }.joinToString(" → "),
                Modifier.weight(1f).padding(start = 8.dp), color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            Text(if (leg.isExpress) "高速" else "地面", color = AppColors.sub, fontSize = 12.sp)
        }
        FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            with(LegCardRowContent(leg, look)) { Content() }
        }
        leg.reason?.takeIf { it.isNotBlank() && leg.compact != true }?.let {
            Text(it, Modifier.padding(top = 6.dp), color = if (leg.reasonTone == "warn") AppColors.warnDeep else AppColors.sub,
                fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (leg.canToggle) {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("这段走高速", Modifier.weight(1f), color = AppColors.ink, fontSize = 13.sp)
                Switch(
                    checked = leg.isExpress, enabled = !reloading,
                    onCheckedChange = { express -> onToggle(leg.seq, express) },
                    colors = SwitchDefaults.colors(checkedTrackColor = AppColors.brand),
                )
            }
        } else leg.hint?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(top = 4.dp), color = AppColors.sub, fontSize = 11.sp)
        }
    }
}

/** 候选路线卡:一排可点的候选,当前选中的高亮。 */
@Composable
fun CandidateCards(candidates: CandidateSet, bigFont: Boolean, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val items: @Composable () -> Unit = {
        candidates.items.forEach { c ->
            val id = c.id ?: return@forEach
            val on = id == candidates.selectedId
            cn.galnevia.app.ui.common.WtCard(
                Modifier.clickable { onSelect(id) }, padding = 12.dp,
                borderColor = if (on) AppColors.brand else null,
            ) {
                Text(c.label ?: "路线 ${id + 1}", color = if (on) AppColors.brand else AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("${Fmt.km(c.totalDistM)} · ${Fmt.duration(c.totalDurS)}", color = AppColors.sub, fontSize = 12.sp)
            }
        }
    }
    if (bigFont) Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) { items() }
    else Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items() }
}

/** 钉底操作条:「开始导航」。 */
@Composable
fun StartBar(reloading: Boolean, onStart: () -> Unit, landscape: Boolean) {
    WildPrimaryButton(
        if (reloading) "正在重新规划…" else "开始导航", onStart,
        Modifier.fillMaxWidth().padding(horizontal = if (landscape) 24.dp else 16.dp, vertical = 10.dp),
        enabled = !reloading,
    )
}
