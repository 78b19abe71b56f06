/*
 * Renders the review screen for a segmented route plan: a close bar with a title, a weighted
 * two-column row, and a start bar pinned to the bottom. In landscape with route geometry, a
 * preview map fills the left half and the info column scrolls on the right; otherwise a 220dp map
 * sits inline in the scrolling list. When candidates is non-null, candidate mode changes the title
 * and legend, hides the totals card, and shows candidate cards either above the list or inside it
 * at large font scale. All edits leave through the callbacks, and reloading hides the restore
 * actions and disables edge picking.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AlongPhase
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.DestEdgeChoice
import cn.galnevia.app.data.DestRestriction
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MotoRule
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.RestrictionRule
import cn.galnevia.app.data.getAlongRaws
import cn.galnevia.app.navi.ApproachCopy
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

/**
 * rules is read by leg index, so it must have at least as many entries as plan.legs; likewise
 * approach.motoRules for approach.legs, or the indexing throws.
 */
@Composable
internal fun SegmentReviewBody(
    candidates: CandidateSet?,
    reviewScroll: ScrollState,
    landscape: Boolean,
    hasGeometry: Boolean,
    approach: NavSegmentPlan?,
    plan: NavSegmentPlan,
    approachJoined: Boolean,
    bleedPx: Int,
    density: Density,
    totalKm: Double,
    totalS: Int,
    expressKm: Double,
    destEdge: DestEdgeChoice?,
    routeKind: Boolean,
    onPickEdge: ((DestRestriction.Edge) -> Unit)?,
    onUndoEdge: (() -> Unit)?,
    reloading: Boolean,
    alongOverride: AlongPhase?,
    rules: List<MotoRule>,
    onRestore: (() -> Unit)?,
    onRestoreApproach: (() -> Unit)?,
    onToggleLeg: (Int, Boolean) -> Unit,
    onToggleApproachLeg: (Int, Boolean) -> Unit,
    onStart: () -> Unit,
    onUpgrade: () -> Unit,
    onCancel: () -> Unit,
    onSelectCandidate: (Int) -> Unit = {},
) {
        // The middle Row takes weight 1f, so the close bar keeps its natural height and the pinned
        // bar stays at the bottom of whatever height remains.
        Column(Modifier.fillMaxSize()) {
            // 顶部关闭条:左关闭 + 标题。
            // 候选态标题换「选择路线」,否则为「分段路线」。
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing is delegated entirely to onCancel; no state is reset here.
                IconButton(onClick = onCancel) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = AppColors.ink)
                }
                Text(
                    if (candidates != null) "选择路线" else "分段路线",
                    color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // 候选大字号(fontScale ≥ 1.5):候选卡移入可滚动信息列;正常字号卡仍在信息列顶部。
            val bigFont = candidates != null && LocalDensity.current.fontScale >= 1.5f
            // 横屏两栏:左地图占半格,右侧信息整列滚动。手机(!landscape && hasGeometry)仍走竖排 220dp。
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The map column exists only in this case; without it, the info column is the Row's
            // only weighted child and takes the full width.
            if (landscape && hasGeometry) {
                // Approach legs are placed before the plan legs, so the preview draws the approach
                // first and then the main route.
                val previewLegs = (approach?.legs ?: emptyList()) + plan.legs
                // The map bleeds into the start edge by bleedPx. bleedStart converts that to dp
                // and adds the 14dp body pad; for example, 66px at density 2.75 gives 24dp + 14 =
                // 38dp.
                LegsPreviewMap(
                    previewLegs, bleedStart(Modifier.weight(1f).fillMaxHeight(), bleedPx),
                    candidates?.let {
                        // The candidate overlay is passed only in candidate mode; otherwise the
                        // argument is null and only the legs are drawn.
                        CandidateMap(it.items, it.selectedId, onSelectCandidate)
                    },
                    bleedStart = bleedPx / density.density + 14f, bodyPadDp = 14f,
                )
            }
            // The scroll area inside this column takes all the height left after the optional
            // fixed candidate cards.
            Column(Modifier.weight(1f).fillMaxHeight()) {
            // At normal font scale the cards sit outside the scroll, so they stay visible while
            // the list below scrolls.
            if (candidates != null && !bigFont) {
                CandidateCards(candidates, bigFont = false, onSelectCandidate,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }

            // The same reviewScroll state also drives PinnedBottomBar, so the bar can react to
            // this list's scroll position.
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(reviewScroll).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 段首目的地限制卡;语义在 RestrictionRule.destCard
                RestrictionRule.destCard(plan.destRestriction, destEdge, routeKind || onPickEdge == null,
                    RestrictionRule.localDisplacementCc())?.let { card ->
                    DestRestrictionCard(
                        card, enabled = !reloading, onPickEdge = { onPickEdge?.invoke(it) },
                        onUndo = { onUndoEdge?.invoke() },
                    )
                }

                // 大字号:候选卡在滚动区内
                if (candidates != null && bigFont) {
                    // At fontScale ≥ 1.5 the cards are too tall to pin, so they scroll together
                    // with the rest of the content.
                    CandidateCards(candidates, bigFont = true, onSelectCandidate)
                }

                // 竖排(手机)预览地图:220dp 高;横屏把它上移到左半格,此处不渲染。
                if (hasGeometry) {
                    if (!landscape) {
                        // This builds the same approach-then-plan leg list as the landscape
                        // branch, but here the map is clipped inline.
                        val previewLegs = (approach?.legs ?: emptyList()) + plan.legs
                        LegsPreviewMap(
                            previewLegs,
                            Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)),
                            candidates?.let {
                                CandidateMap(it.items, it.selectedId, onSelectCandidate)
                            },
                        )
                    }
                    // 图例:候选态 = 已选 / 其他候选;非候选 = 地面道路 / 高速
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The legend is tied to the map shown above: road classes in plan mode,
                        // selected versus other routes in candidate mode.
                        if (candidates == null) {
                            LegendDot(AppColors.roadNational, "地面道路")
                            LegendDot(AppColors.roadExpress, "高速")
                        } else {
                            LegendDot(AppColors.brand, "已选路线")
                            LegendDot(candidateGrey, "其他路线")
                        }
                    }
                    // This accuracy note appears only when a preview map is drawn.
                    Text(
                        "这是野径逐段算出的走线;实际导航中可能略有出入,以导航页为准。",
                        color = AppColors.sub, fontSize = 11.sp)
                } else {
                    // 无走线几何:提示卡
                    WtCard {
                        // This placeholder stands in for both the map and the legend when
                        // hasGeometry is false.
                        Text("暂无路线预览", color = AppColors.sub, fontSize = 12.sp)
                    }
                }

                // 多段:接力提示
                if (plan.legs.size > 1) {
                    // The relay notice appears only for two or more legs; a single-leg plan has
                    // nothing to relay between.
                    RelayNotice(plan)
                }

                // 非候选态:总里程 / 总耗时卡
                if (candidates == null) {
                    // Totals are shown only outside candidate mode.
                    WtCard(padding = 14.dp) {
                        SegmentReviewTotals(totalKm, totalS, plan, expressKm)
                    }
                }

                // 沿途补给逐项
                AlongRowsCard(raws = getAlongRaws(plan), onOpenMember = onUpgrade,
                    phase = alongOverride)

                // 档位门槛注脚
                MotoUsageNote(plan.gate?.let { GateVerdict.from(it) }, onUpgrade)

                // 降级且有原因时显示原因卡
                if (plan.degraded == true && !plan.reason.isNullOrBlank()) {
                    // The warning card needs degraded to be exactly true (null counts as not
                    // degraded) and a non-blank reason.
                    WtCard(color = AppColors.warn.copy(alpha = 0.1f)) {
                        DegradedReason(plan)
                    }
                }

                // 接驳段:独立成节,每段胶囊用接驳段自身的规则
                if (approach != null && approach.legs.isNotEmpty()) {
                    // approachRules is indexed in parallel with approach.legs below.
                    val approachRules = approach.motoRules
                    // takeIf turns the restore action into null while reloading, which hides it.
                    SectionHeader(Icons.Filled.NearMe,
                        ApproachCopy.section(approach.legs.size, approachJoined),
                        onRestore = onRestoreApproach.takeIf { !reloading })
                    // Sums the approach legs, e.g. legs of 1200 m and 800 m pass 2000 to Fmt.km,
                    // with their durations summed the same way.
                    Text(
                        "${Fmt.km(approach.legs.sumOf { it.distM })} · ${Fmt.duration(approach.legs.sumOf { it.durS })}",
                        color = AppColors.sub, fontSize = 12.sp,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Approach legs use their own rules and report toggles to
                        // onToggleApproachLeg, separate from the main legs' onToggleLeg.
                        approach.legs.forEachIndexed { i, leg ->
                            LegCard(leg, capsuleLook(leg, approachRules[i]), reloading, onToggleApproachLeg)
                        }
                    }
                }

                // 逐段:「路线」头 + 逐段行
                SectionHeader(Icons.Filled.List,
                    if (approach != null) {
                        // When an approach section exists, the main header uses "路线" to set it
                        // apart. Without one, three legs read "分段导航 · 共 3 段", and a single leg
                        // reads "路线" in both cases.
                        if (plan.legs.size > 1) "路线 · 共 ${plan.legs.size} 段" else "路线"
                    } else {
                        if (plan.legs.size > 1) "分段导航 · 共 ${plan.legs.size} 段" else "路线"
                    },
                    onRestore = onRestore.takeIf { !reloading },
                )
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // rules[i] pairs each plan leg with its rule by position.
                    plan.legs.forEachIndexed { i, leg ->
                        LegCard(leg, capsuleLook(leg, rules[i]), reloading, onToggleLeg)
                    }
                }

                // orEmpty maps a missing texts or disclaimer to empty text, and ifEmpty then
                // substitutes the built-in disclaimer, so some disclaimer is always shown.
                Text(
                    plan.texts?.disclaimer.orEmpty().ifEmpty {
                        "分段依据各地禁摩与高速准入的公开规定,仅供参考,以现场标志和最新政策为准。选择走高速的路段,违规风险由骑手自行承担。"
                    },
                    color = AppColors.sub, fontSize = 11.sp, lineHeight = 16.sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            } // 右信息栏
            } // 两栏行

            // 操作条钉底
            PinnedBottomBar(reviewScroll) {
                // The start bar is outside the scroll, so it stays reachable however long the list
                // grows, and it gets the reloading state.
                StartBar(reloading = reloading, onStart = onStart, landscape = landscape)
            }
        }
}
