/*
 * Draws the route-builder page: a header, a map slot, and a scrolling body that switches between
 * the condition form, a loading view, a failure view and the result view according to model.phase
 * and model.editing. All state lives in CreateRouteViewModel. The form writes its fields directly,
 * while point picking, generating, saving and navigating go out through RouteGenActions for the
 * caller to handle. The system back key is decided by RouteGenRules.backAction from the phase and
 * editing flag. What the map shows is built separately by routeGenMapContent and drawn by
 * RouteGenMap. Both turn the current candidate into a PreviewRoute through loopPreview.
 */
package cn.galnevia.app.ui.createroute

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AIRouteOption
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.ui.nav.OffroadImportButton
import cn.galnevia.app.ui.theme.AppColors

/**
 * 造路页：上方地图，下方按阶段显示 —— 条件表单（去某地 / 兜一圈）、规划中、失败恢复、结果。
 * 各动作经 [actions] 交给 [CreateRouteScreen]；[map] 由调用方给出（[RouteGenMap]）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RouteGenPage(
    model: CreateRouteViewModel,
    actions: RouteGenActions,
    paid: Boolean,
    notice: String?,
    fullScreen: Boolean,
    map: @Composable (Modifier) -> Unit,
) {
    val phase = model.phase
    // The first argument is fixed to false here. A null result disables the handler below, so back
    // is left to whatever handles it outside this page.
    val back = RouteGenRules.backAction(false, phase, model.editing)
    BackHandler(enabled = back != null) {
        // editConditions reopens the form over an existing result without clearing it. Any other
        // value, including null, does nothing.
        when (back) {
            RouteGenBack.cancel -> model.cancel()
            RouteGenBack.backToInput -> model.backToInput()
            RouteGenBack.editConditions -> model.editing = true
            else -> Unit
        }
    }
    Column(
        Modifier.fillMaxSize().background(AppColors.bg).then(if (fullScreen) Modifier.statusBarsPadding() else Modifier),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("造路", color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Shown only while conditions are being edited over an existing result. Clearing
            // editing returns to GenResult without planning again.
            if (RouteGenRules.showsBackToResult(phase, model.editing)) {
                TextButton(onClick = { model.editing = false }) { Text(RouteGenRules.BACK_TO_RESULT, color = AppColors.brand) }
            }
            OffroadImportButton(actions.importGpx)
            TextButton(onClick = actions.myRoutes) { Text("我的路线", color = AppColors.brand) }
        }
        // The map is 260dp while a result is shown and not being edited, and 190dp in every other
        // case.
        map(Modifier.fillMaxWidth().height(if (phase == RouteGenPhase.result && !model.editing) 260.dp else 190.dp))
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice sits above the body in every phase.
            notice?.let { Text(it, color = AppColors.warnDeep, fontSize = 13.sp) }
            when {
                phase == RouteGenPhase.loading -> GenLoading(model)
                phase == RouteGenPhase.failure -> GenFailure(model, actions)
                phase == RouteGenPhase.result && !model.editing -> GenResult(model, actions)
                else -> GenForm(model, actions, paid)
            }
        }
    }
}

/** 条件表单。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GenForm(model: CreateRouteViewModel, actions: RouteGenActions, paid: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Switching intent only changes model.intent. The fields of the other intent stay in the
        // model and come back if the user switches again.
        RouteGenIntent.entries.forEach { i ->
            FilterChip(selected = model.intent == i, onClick = { model.intent = i }, label = { Text(i.label) })
        }
    }
    // To-place mode shows start, waypoints, end and road preference. The other mode shows a loop
    // start, theme and region scale.
    if (model.intent == RouteGenIntent.toPlace) {
        PointRow("起", AppColors.brand, RouteGenRules.startTitle(model.start), actions.pickStart)
        // Each waypoint row shows its 1-based number, for example the first waypoint is "1".
        // Tapping it calls addWaypoint, the same action as the add row, and its clear button
        // removes it by index.
        model.waypoints.forEachIndexed { i, p ->
            PointRow("${i + 1}", AppColors.sub, p.name, actions.addWaypoint) { model.removeWaypoint(i) }
        }
        // Once MAX_WAYPOINTS is reached, the add row is replaced by a text explaining the cap.
        if (model.waypoints.size < RouteGenRules.MAX_WAYPOINTS) {
            PointRow("+", AppColors.sub, "添加途经点(可选)", actions.addWaypoint)
        } else {
            Text(RouteGenRules.maxWaypointsText, color = AppColors.sub, fontSize = 12.sp)
        }
        // endIsStart takes precedence over any picked end name. Without either, the row reads
        // "去哪儿". The clear button exists only when hasEnd is true.
        PointRow(
            "终", AppColors.pointEnd,
            when {
                model.endIsStart -> "回到起点"
                else -> model.end?.name ?: "去哪儿"
            },
            actions.pickEnd,
            onClear = if (model.hasEnd) ({ model.clearEnd() }) else null,
        )
        // The end-equals-start shortcut is offered only while no end is set.
        if (!model.hasEnd) {
            TextButton(onClick = { model.chooseEndIsStart() }) { Text("终点 = 起点", color = AppColors.brand) }
        }
        Text("去程道路", color = AppColors.sub, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RouteGenRoadPref.entries.forEach { p ->
                FilterChip(selected = model.roadPref == p, onClick = { model.roadPref = p }, label = { Text(p.label) })
            }
        }
    } else {
        PointRow("起", AppColors.brand, model.loopStartTitle, actions.pickStart)
        Text(RouteGenRules.LOOP_NEEDS_THEME, color = AppColors.sub, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RouteGenRules.themes.forEach { t ->
                FilterChip(selected = model.loopTheme == t, onClick = { model.loopTheme = t }, label = { Text(t.label) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RegionScale.entries.forEach { s ->
                FilterChip(
                    selected = model.regionScale == s, onClick = { model.regionScale = s },
                    label = { Column { Text(s.label); Text(s.sub, fontSize = 11.sp, color = AppColors.sub) } },
                )
            }
        }
        // The extra note appears only for the epic region scale.
        if (model.regionScale == RegionScale.epic) Text(RouteGenRules.EPIC_ONE_WAY, color = AppColors.sub, fontSize = 12.sp)
    }
    // quotaBadge returns null when there is nothing to show, and then no text is drawn.
    RouteGenRules.quotaBadge(model.intent, model.roadPref, paid, model.quota)?.let {
        Text(it, color = AppColors.brand, fontSize = 12.sp)
    }
    // missing, when non-null, explains what still blocks generation; canGenerate below decides
    // whether the button is enabled.
    model.missing?.let { Text(it, color = AppColors.sub, fontSize = 13.sp) }
    // The label switches to the navigate-by-waypoints wording when model.handBuilt is true. The
    // action is the same generate callback either way.
    Button(
        onClick = actions.generate,
        enabled = model.canGenerate,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand),
    ) { Text(if (model.handBuilt) "按途经点导航" else "生成路线") }
    PlanQuotaNote(model.quota)
    // The save-draft button exists only when the caller supplies a callback.
    actions.saveDraft?.let { TextButton(onClick = it) { Text(RouteGenRules.SAVE_DRAFT, color = AppColors.brand) } }
}

/** 规划中：转圈 + 取消。 */
@Composable
private fun GenLoading(model: CreateRouteViewModel) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CircularProgressIndicator(color = AppColors.brand)
        // A pending title that is null or blank falls back to the generic planning text.
        Text(model.pending?.title?.takeIf { it.isNotBlank() } ?: "正在规划路线…", color = AppColors.ink, fontSize = 14.sp)
        OutlinedButton(onClick = { model.cancel() }) { Text("取消") }
    }
}

/** 失败：原因 + 一键恢复项 + 重试 / 改条件。 */
@Composable
private fun GenFailure(model: CreateRouteViewModel, actions: RouteGenActions) {
    // A null error falls back to a generic failure message.
    Text(model.error ?: "规划失败,请稍后再试", color = AppColors.ink, fontSize = 15.sp)
    if (model.needLogin) {
        Button(onClick = actions.login, colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand)) { Text("去登录") }
    }
    // Retry options are listed only for condition failures. costNote receives the same list, so in
    // other failures it gets an empty list.
    val options = if (model.conditionFailure) model.retryOptions else emptyList()
    options.forEach { o -> OutlinedButton(onClick = { actions.pickRetry(o) }, Modifier.fillMaxWidth()) { Text(o.label) } }
    PlanRetry.costNote(options)?.let { Text(it, color = AppColors.sub, fontSize = 12.sp) }
    // The feedback button needs both the model flag and a non-null callback.
    if (model.feedbackOffer) actions.feedback?.let { f -> TextButton(onClick = f) { Text("反馈给我们", color = AppColors.brand) } }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { model.backToInput() }) { Text("改条件") }
        // While login is needed, re-planning is hidden, leaving only login and editing conditions.
        if (!model.needLogin) Button(onClick = { model.restart() }, colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand)) {
            Text("重新规划")
        }
    }
}

/** 结果：标题、里程 / 时长、路线点时间线、简介、换一条、导航 / 保存。 */
@Composable
private fun GenResult(model: CreateRouteViewModel, actions: RouteGenActions) {
    // Without result geometry nothing is rendered in this section.
    val geom = model.resultGeometry ?: return
    val view = loopPreview(geom)
    Text(routeTitle(view), color = AppColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // Distance and duration are each dropped when null, then joined with " · ". For example, 42 km
    // with a duration gives "42 km · <duration text>", and only the duration gives just that text.
    val meta = listOfNotNull(view.distanceKm?.let { "$it km" }, RouteGenRules.durationText(geom.durationMin))
    if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = AppColors.sub, fontSize = 13.sp)
    val count = model.result?.routes?.size ?: 0
    // The intent of the request that produced the result is preferred over the form's intent, so
    // the swap row follows how the result was planned even if the form has since changed.
    if (RouteGenRules.showsSwap(model.request?.intent ?: model.intent, count)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(RouteGenRules.positionText(model.index, count), color = AppColors.sub, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { model.swap() }) { Text("换一条", color = AppColors.brand) }
        }
    }
    // A missing start name falls back to RouteGenRules.HERE_NAME, and missing waypoints become an
    // empty list.
    PlanPointsCard(view.startName ?: RouteGenRules.HERE_NAME, view.waypoints.orEmpty(), "other", isClosed(view))
    (view.brief ?: view.summary)?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.ink, fontSize = 13.sp) }
    view.aiNote?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.sub, fontSize = 11.sp) }
    // The membership nudge card is shown only when the result carries a nudge.
    model.result?.nudge?.let { PlanNudgeCard(it, actions.openMembership) }
    Button(
        onClick = actions.startNav, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand),
    ) { Text("开始导航") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Once saved, the button is disabled and its label changes, so the same result is not
        // saved twice from here.
        OutlinedButton(onClick = actions.save, enabled = !model.saved) { Text(if (model.saved) "已保存" else "保存") }
        OutlinedButton(onClick = { model.editing = true }) { Text("改条件") }
    }
}

/** 一行选点：圆点 + 名称，点按去选点；[onClear] 给出时尾部带清除键。 */
@Composable
private fun PointRow(mark: String, color: Color, name: String, onClick: () -> Unit, onClear: (() -> Unit)? = null) {
    // The whole row is the tap target, with a minimum height of 48dp.
    Row(
        Modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .heightIn(min = 48.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(mark, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.size(24.dp))
        Text(name, color = AppColors.ink, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // The trailing clear button is drawn only when onClear is given.
        if (onClear != null) IconButton(onClick = onClear, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Close, "清除", Modifier.size(18.dp), tint = AppColors.sub)
        }
    }
}

/** 一个候选方案的预览：起点 → AI 途经点 → 终点。 */
internal fun loopPreview(opt: AIRouteOption): PreviewRoute {
    // Start and end come from the option's own coordinates and names, independent of the form's
    // points.
    val start = AiPlanPt(opt.startLat, opt.startLon, opt.startName)
    val end = AiPlanPt(opt.endLat, opt.endLon, opt.endName)
    // Points are ordered start, waypoints, end, so the list always has at least two entries. For
    // example, 3 waypoints give 5 points, and no waypoints give just start and end.
    return PreviewRoute(
        points = listOf(start) + opt.waypoints.orEmpty().map { AiPlanPt(it.lat, it.lon, it.name) } + end,
        summary = opt.summary,
        segments = opt.segments,
        waypoints = opt.waypoints,
        distanceKm = opt.distanceKm,
        startName = opt.startName,
        endName = opt.endName,
        brief = opt.brief,
        facts = opt.facts,
        aiNote = opt.aiNote,
        offTarget = opt.offTarget,
        outAndBack = opt.outAndBack,
        polyline = opt.polyline,
        startLat = opt.startLat,
        startLon = opt.startLon,
        endLat = opt.endLat,
        endLon = opt.endLon,
    )
}

/** 地图上要画的内容：结果阶段画当前方案，其余画已选的起 / 途 / 终点（没有起点时用当前位置）。 */
internal fun routeGenMapContent(model: CreateRouteViewModel, fix: AiPlanPt?): RouteGenMapContent {
    // The planned geometry is used only in the result phase while not editing. In all other states
    // the selected points are drawn instead.
    val geom = if (model.phase == RouteGenPhase.result && !model.editing) model.resultGeometry else null
    if (geom != null) {
        val view = loopPreview(geom)
        // loopPreview always yields at least two points, so first() and last() cannot throw here.
        // The middle points become via pins.
        return RouteGenMapContent(
            pins = RouteGenMapContent.pins(view.points.first(), view.points.drop(1).dropLast(1), view.points.last()),
            line = RouteGenMapContent.parseLine(geom.polyline),
        )
    }
    // Without a chosen start, the current position is used as the start pin. End and vias are
    // drawn only in to-place mode, so a loop form shows just the start.
    val start = model.start?.let { AiPlanPt(it.lat, it.lon, it.name) } ?: fix
    val end = if (model.intent == RouteGenIntent.toPlace) model.end?.let { AiPlanPt(it.lat, it.lon, it.name) } else null
    val vias = if (model.intent == RouteGenIntent.toPlace) model.waypoints.map { AiPlanPt(it.lat, it.lon, it.name) } else emptyList()
    // No line is passed in the form phase, only pins.
    return RouteGenMapContent(RouteGenMapContent.pins(start, vias, end))
}

/** 造路页的地图：图钉 + 方案折线。 */
@Composable
internal fun RouteGenMap(content: RouteGenMapContent, modifier: Modifier) {
    // Pins lose their names on conversion. planLabel and the single leg both receive the same
    // "lon,lat;…" string. The leg is only passed when the line has at least two points, and
    // userMoved is null, so no loop marker is drawn.
    RoutePreviewMap(
        planPoints = content.pins.map { AiPlanPt(it.lat, it.lon) },
        planLabel = content.line.joinToString(";") { "${it.lon},${it.lat}" },
        modifier = modifier,
        userMoved = null,
        legs = if (content.line.size >= 2) listOf(content.line.joinToString(";") { "${it.lon},${it.lat}" } to AppColors.brand)
            else emptyList(),
    )
}
