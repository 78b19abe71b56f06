/*
 * Builds the route-creation screen: it keeps local UI state for the point-picker sheet, timed
 * notices, the save-draft panel and an in-place navigation plan, packs callbacks into
 * RouteGenActions for RouteGenPage, and layers the save panels, navigation launcher and point
 * sheet on top. The top-level helpers below turn page actions into view-model calls. generate and
 * pickRetry choose a planning path from the intent and from whether a location is needed. startNav
 * and startNavRun turn the current trip into a SegmentPlan, and setting navPlan shows
 * NaviLauncher. saveResult and commitSave write to RouteLibrary. Paths that need a position try
 * LastFix.fresh() first and otherwise wait on LocateGate.request, so their follow-up may run
 * later.
 */
package cn.galnevia.app.ui.createroute

import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.galnevia.app.data.AIQuota
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.navi.ApproachPolicy
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.PlanFailureDialog
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.findActivity
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.me.FeedbackScreen
import cn.galnevia.app.ui.nav.LocateGate
import cn.galnevia.app.ui.nav.LocatingOverlay
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.nav.OffroadLayer
import cn.galnevia.app.ui.nav.rememberLocateGate
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Which bottom sheet is open. None shows nothing, and Point opens the ModalBottomSheet picker for
 * the given target.
 */
internal sealed class CreateSheet {
    data object None : CreateSheet()
    data class Point(val target: PointTarget) : CreateSheet()
}

/**
 * Create Route: generate a route on the map, then start it, save it, or retry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateRouteScreen(
    onBack: () -> Unit = {},
    onMembershipChanged: () -> Unit = {},
    onDone: () -> Unit = {},
    model: CreateRouteViewModel = viewModel(),
    fullScreen: Boolean = false,
) {
    val ctx = LocalContext.current
    // Sheet holds only the point picker.
    val sheetHolder = remember { mutableStateOf<CreateSheet>(CreateSheet.None) }
    // Delegates to the same holder as sheetHolder, so a write here and a write made by
    // SheetContent through sheetHolder change one state.
    var sheet by sheetHolder
    var showFeedback by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the picker open fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Location is requested on demand.
    val gate = rememberLocateGate()
    // Message shown by RouteGenPage; null shows nothing.
    var notice by remember { mutableStateOf<String?>(null) }
    // Notices clear themselves after 8 s.
    LaunchedEffect(notice) {
        // The effect is keyed on notice, so a new message cancels the running delay and starts a
        // fresh 8 s countdown. The relaunch caused by the reset to null does nothing.
        if (notice != null) {
            delay(8_000L)
            notice = null
        }
    }
    // In-place navigation: the plan is handed to the navi overlay on top of this page.
    var navPlan by remember { mutableStateOf<SegmentPlan?>(null) }
    // Set true by startNavRun for a generated trip and false by runHandBuilt; it decides whether
    // NaviLauncher gets an onPlanned callback.
    var navBusy by remember { mutableStateOf(false) }
    // Per-option names set during navigation, used when saving.
    val result = model.result
    // Keyed by option index, with 0 used when no option is selected. Each pair holds the road map
    // and the name reported by NaviLauncher. Keying remember on result drops all names when a new
    // result arrives.
    val optionNames = remember(result) {
        mutableStateMapOf<Int, Pair<Map<String, String>, String?>>()
    }
    // Live save draft pops an edit panel (portrait dialog / landscape card).
    var saveDraft by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(model.canSaveHand) {
        // Closes the panel as soon as the model stops allowing a hand-built save.
        if (!model.canSaveHand) {
            saveDraft = null
        }
    }

    // Apply a pending handoff once, then consume it.
    val handoff = CreateHandoff.pending
    LaunchedEffect(handoff) {
        // Reads pending again inside the effect and consumes it only after applyHandoff, so one
        // handoff is applied once even if the screen recomposes.
        val req = CreateHandoff.pending ?: return@LaunchedEffect
        model.applyHandoff(req.region)
        CreateHandoff.consume()
    }

    // Shared plan-failure / paywall dialog.
    val paywall = model.paywall
    // Every callback clears model.paywall, which closes the dialog. Upgrade also refreshes
    // membership and notifies the caller, login leaves the screen through onBack, and feedback
    // opens the dialog below.
    PlanFailureDialog(
        failure = paywall,
        onDismiss = { model.paywall = null },
        onUpgrade = {
            model.refreshMembership()
            model.paywall = null
            onMembershipChanged()
        },
        onLogin = {
            model.paywall = null
            onBack()
        },
        onFeedback = {
            model.paywall = null
            showFeedback = true
        },
    )
    if (showFeedback) {
        // usePlatformDefaultWidth = false lets FeedbackScreen fill the whole window instead of the
        // default dialog width.
        Dialog(
            onDismissRequest = { showFeedback = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            FeedbackScreen(
                onBack = { showFeedback = false },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // Chooses the save panel: an in-page card in landscape, an AlertDialog otherwise.
    val landscape = isLandscape()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Last known fix for the map; locate once if there is none.
        val lastFix = remember { mutableStateOf(LastFix.fresh()) }
        LaunchedEffect(Unit) {
            if (lastFix.value == null) {
                lastFix.value = LastFix.locateOnce(ctx)
            }
        }
        val mapContent = routeGenMapContent(model, lastFix.value)
        val paid = MembershipStore.isPaid()

        // Each opener sets sheet to a Point target, which shows the bottom sheet below.
        val openStart = { sheet = CreateSheet.Point(PointTarget.Start) }
        val openAddWaypoint = { sheet = CreateSheet.Point(PointTarget.AddWaypoint) }
        val openEnd = { sheet = CreateSheet.Point(PointTarget.End) }
        // Hands the planner the setters for navBusy and navPlan, a fixed message for a missing
        // location, and the notice setter.
        val generate: () -> Unit = {
            generate(
                model,
                gate,
                { navBusy = it },
                { navPlan = it },
                "拿不到当前位置,无法规划(请检查定位权限后重试)",
                { notice = it },
            )
        }
        val startNav: () -> Unit =
            { startNav(gate, model, ctx, { navBusy = it }, { navPlan = it }) }
        val saveResult: () -> Unit = { saveResult(model, optionNames, ctx) }
        val pickRetry: (RetryOption) -> Unit = {
            pickRetry(
                model,
                gate,
                { navBusy = it },
                { navPlan = it },
                "拿不到当前位置,无法规划(请检查定位权限后重试)",
                { notice = it },
                it,
            )
        }
        val openFeedback = { showFeedback = true }
        val refreshMembership = {
            model.refreshMembership()
            onMembershipChanged()
        }
        val openImport: () -> Unit = { OffroadLayer.open(OffroadLayer.Target.Import(null)) }
        val save = model.canSaveHand
        val saveFn = { saveDraft = model.defaultSaveTitle }
        // A save action is offered only for the toPlace intent while a hand-built save is
        // possible; otherwise onSave is null.
        val onSave = if (model.intent == RouteGenIntent.toPlace && save) saveFn else null
        // Arguments are positional, so their order must match the RouteGenActions constructor.
        val actions = RouteGenActions(
            openStart,
            openAddWaypoint,
            openEnd,
            generate,
            startNav,
            saveResult,
            pickRetry,
            onBack,
            openFeedback,
            refreshMembership,
            openImport,
            onDone,
            onSave,
        )
        RouteGenPage(
            model = model,
            actions = actions,
            paid = paid,
            notice = notice,
            fullScreen = fullScreen,
        ) { m -> RouteGenMap(mapContent, m) }

        // Save draft: portrait uses an AlertDialog, landscape an in-page card.
        if (landscape) {
            val draft = saveDraft
            // canSaveHand is checked again so the card disappears in the same frame it becomes
            // false, before the effect above clears the draft.
            if (draft != null && model.canSaveHand) {
                SaveDraftCardLand(
                    value = draft,
                    onChange = { saveDraft = it },
                    onSave = { commitSave(model, gate, ctx, { saveDraft = it }, draft) },
                    onCancel = { saveDraft = null },
                )
            }
        }
        // Children of the Box are stacked in order, so the locating overlay and the navigation
        // launcher after it draw above the page.
        LocatingOverlay(gate)

        navPlan?.let {
            // Uses the same index rule as saveResult, so names reported during navigation are
            // found again when saving.
            val optionIndex = if (model.option == null) 0 else model.index
            // onPlanned is attached only for generated trips (navBusy true). It records the road
            // map and name for the option and calls unmarkSaved so the changed route can be saved
            // again. onDone clears navPlan, which removes the launcher.
            NaviLauncher(
                plan = it,
                onPlanned = if (navBusy) {
                    { fixes, name ->
                        optionNames[optionIndex] = fixes to name
                        model.unmarkSaved()
                    }
                } else {
                    null
                },
                onDone = { navPlan = null },
            )
        }
    }

    // The portrait dialog sits outside the Box because AlertDialog opens its own window.
    if (!landscape) {
        val draft = saveDraft
        if (draft != null && model.canSaveHand) {
            AlertDialog(
                onDismissRequest = { saveDraft = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            commitSave(model, gate, ctx, { saveDraft = it }, draft)
                        },
                    ) { Text("保存") }
                },
                dismissButton = {
                    TextButton(onClick = { saveDraft = null }) { Text("取消") }
                },
                title = { Text("保存到我的路线", color = AppColors.ink) },
                text = {
                    SaveDraftFields(draft) { saveDraft = it }
                },
            )
        }
    }

    (sheet as? CreateSheet.Point)?.let { point ->
        ModalBottomSheet(
            onDismissRequest = { sheet = CreateSheet.None },
            sheetState = sheetState,
        ) {
            // SheetContent returns a content lambda that runs on the sheet's ColumnScope.
            // sheetHolder is passed so the content can close the sheet itself.
            SheetContent(point, onBack, model, scope, sheetState, sheetHolder).invoke(this)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
internal fun closeSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    clear: () -> Unit,
) {
    // The sheet is cleared only after the hide animation finishes. invokeOnCompletion also runs if
    // the coroutine is cancelled, so the state is reset either way.
    scope.launch { sheetState.hide() }.invokeOnCompletion { clear() }
}

/**
 * Runs [onFix] with a fresh fix, otherwise requests one; shows [msg] when
 * no fix arrives.
 */
private fun withFix(
    gate: LocateGate,
    msg: String,
    showNotice: (String?) -> Unit,
    onFix: (AiPlanPt) -> Unit,
) {
    // A fresh fix runs onFix at once and returns; otherwise the gate is asked, and a null result
    // shows msg instead.
    LastFix.fresh()?.let {
        onFix(it)
        return
    }
    gate.request { fix -> if (fix == null) showNotice(msg) else onFix(fix) }
}

/** Builds the hand-drawn plan from the current fix, or a requested one. */
private fun runHandBuilt(
    model: CreateRouteViewModel,
    gate: LocateGate,
    setNavBusy: (Boolean) -> Unit,
    setNavPlan: (SegmentPlan?) -> Unit,
    msg: String,
    showNotice: (String?) -> Unit,
) {
    // Hand-built trips never get the onPlanned callback in NaviLauncher.
    setNavBusy(false)
    if (model.start != null) {
        // When a start point exists, the fix is passed to handBuiltTrip directly: a fresh one if
        // present, otherwise whatever the gate returns, with no notice. Without a start, withFix
        // is used, which shows msg on failure.
        LastFix.fresh()?.let { setNavPlan(model.handBuiltTrip(it)); return }
        gate.request { setNavPlan(model.handBuiltTrip(it)) }
        return
    }
    withFix(gate, msg, showNotice) { setNavPlan(model.handBuiltTrip(it)) }
}

private fun generate(
    model: CreateRouteViewModel,
    gate: LocateGate,
    setNavBusy: (Boolean) -> Unit,
    setNavPlan: (SegmentPlan?) -> Unit,
    msg: String,
    showNotice: (String?) -> Unit,
) {
    // Leaves edit mode before any planning starts.
    model.editing = false
    when (model.intent) {
        RouteGenIntent.toPlace -> {
            // Hand-built: the drawn line is the plan, no planner call.
            if (model.handBuilt) {
                runHandBuilt(model, gate, setNavBusy, setNavPlan, msg, showNotice)
                return
            }
            // There are three toPlace cases. End is my location with no start: a fix is needed and
            // becomes the first point under the my-location name. No start and a different end: a
            // fix is used only as the seed argument. A start exists: the request is built without
            // a fix.
            val toMyLoc = model.endIsStart
            val startPt = model.start
            if (toMyLoc && startPt == null) {
                withFix(gate, msg, showNotice) { fix ->
                    model.toPlaceRequest(
                        AiPlanPt(fix.lat, fix.lon, "我的位置"),
                        fix,
                    )?.let { model.runPlan(it) }
                }
                return
            }
            if (!toMyLoc && model.start == null) {
                LastFix.fresh()?.let { seed ->
                    model.toPlaceRequest(null, seed)?.let { model.runPlan(it) }
                    return
                }
                // The gate result goes to toPlaceRequest as is; a null request means nothing is
                // planned.
                gate.request { seed ->
                    model.toPlaceRequest(null, seed)?.let { model.runPlan(it) }
                }
                return
            }
            val req = model.toPlaceRequest(
                if (toMyLoc) startPt?.let { AiPlanPt(it.lat, it.lon, it.name) } else null,
            )
            if (req != null) {
                model.runPlan(req)
            }
        }
        RouteGenIntent.loop -> {
            // A loop around the current position waits for a fix. Otherwise loopRequest builds the
            // request, and a null result shows a notice.
            if (model.needsCurrentLocation) {
                withFix(gate, msg, showNotice) { fix -> model.runLoopFromHere(fix) }
            } else {
                val req = model.loopRequest()
                if (req != null) {
                    model.runPlan(req)
                } else {
                    showNotice("没能确定规划中心,请重试")
                }
            }
        }
    }
}

/**
 * The trip the result currently shows: the selected option, or the planned
 * chain start → waypoints → end.
 */
private fun currentTrip(model: CreateRouteViewModel): Pair<PreviewRoute, PlanTrip?>? {
    // Returns null until both a request and a result exist.
    val req = model.request ?: return null
    val result = model.result ?: return null
    val avoidsHighway = req.vibe.avoidsHighway
    val opt = model.option
    // With an option selected, the option's own loop preview is the trip, planned as an area, and
    // has geometry only when the option's polyline is non-empty.
    if (opt != null) {
        val view = loopPreview(opt)
        val hasBins = opt.polyline?.isNotEmpty() == true
        return view to planTrip(view, area = true, hasGeometry = hasBins, avoidsHighway = avoidsHighway)
    }
    val route = result.route
    // Chain = optional start + waypoints + end. For example, start A, waypoints [W1, W2] and end B
    // give [A, W1, W2, B]; with no start they give [W1, W2, B].
    val chain = listOfNotNull(req.start) +
        (result.waypoints ?: emptyList()).map { AiPlanPt(it.lat, it.lon, it.name) } +
        listOf(req.end)
    val view = PreviewRoute(
        points = chain,
        summary = result.summary,
        segments = result.segments,
        waypoints = result.waypoints,
        distanceKm = route?.distanceKm,
        startName = req.start?.name,
        endName = req.end.name,
        aiNote = (result.aiNote ?: result.routes?.firstOrNull()?.aiNote)?.trim()?.takeIf { it.isNotEmpty() },
        polyline = route?.polyline,
        startLat = req.start?.lat,
        startLon = req.start?.lon,
        endLat = req.end.lat,
        endLon = req.end.lon,
    )
    return view to planTrip(view, area = false, hasGeometry = route?.polyline?.isNotEmpty() == true, avoidsHighway = avoidsHighway)
}

private fun startNav(
    gate: LocateGate,
    model: CreateRouteViewModel,
    ctx: Context,
    setNavBusy: (Boolean) -> Unit,
    setNavPlan: (SegmentPlan?) -> Unit,
) {
    // This branch also runs when there is no trip at all; startNavRun then builds no plan and
    // shows its toast.
    val trip = currentTrip(model)?.second
    // Without a chain start the user's fix is the origin.
    if (trip?.start == null) {
        LastFix.fresh()?.let {
            startNavRun(trip, ctx, setNavBusy, setNavPlan, it)
        } ?: gate.request { fix ->
            if (fix == null) {
                // A failed location request shows a toast only; navPlan is left unchanged.
                Toast.makeText(ctx, "还没拿到定位,请到地图页等定位后再试", Toast.LENGTH_LONG).show()
            } else {
                startNavRun(trip, ctx, setNavBusy, setNavPlan, fix)
            }
        }
        return
    }
    startNavRun(trip, ctx, setNavBusy, setNavPlan, null)
}

private fun startNavRun(
    trip: PlanTrip?,
    ctx: Context,
    setNavBusy: (Boolean) -> Unit,
    setNavPlan: (SegmentPlan?) -> Unit,
    fix: AiPlanPt?,
) {
    // The origin is the chain start, or the user's fix when the chain has none.
    val origin = trip?.start ?: fix
    // Set before the plan is published, so NaviLauncher attaches onPlanned for this generated
    // trip.
    setNavBusy(true)
    val plan = if (trip == null || origin == null) {
        null
    } else {
        SegmentPlan.fromPlan(
            start = origin,
            points = trip.points,
            segTypes = trip.savedTypes,
            pad = RoadType.ANY,
            allNational = false,
            approachFrom = trip.start?.let {
                // Only when the trip has its own start: an optional approach leg from the user's
                // position (the given fix, else a fresh one) to that start.
                ApproachPolicy.resolve(ReplicateApproach.Here(optional = true), fix ?: LastFix.fresh(), it)
            },
        )
    }
    // A null plan leaves navPlan null, so no launcher is shown.
    setNavPlan(plan)
    if (plan == null) {
        Toast.makeText(ctx, "这条方案缺少可以导航的地点,换一条试试", Toast.LENGTH_SHORT).show()
    }
}

private fun saveResult(
    model: CreateRouteViewModel,
    optionNames: Map<Int, Pair<Map<String, String>, String?>>,
    ctx: Context,
) {
    val req = model.request ?: return
    // Both parts come from currentTrip, so the saved route matches what the page currently shows.
    val (route, trip) = currentTrip(model) ?: return
    if (trip == null) {
        Toast.makeText(ctx, "这条方案缺少可以导航的地点,换一条试试", Toast.LENGTH_SHORT).show()
        return
    }
    // Same index rule as the NaviLauncher callback, so a name captured during navigation is used
    // here.
    val rename = optionNames[if (model.option == null) 0 else model.index]
    // Without a selected option the origin is the user's fix; give it a name.
    val (saveView, saveTrip) = if (model.option == null) {
        // Without a selected option, hereNamed gives the fix-based origin a name, using the result
        // route's start name when there is one.
        hereNamed(route, trip, model.result?.route?.startName)
    } else {
        route to trip
    }
    RouteLibrary.save(
        SavedRoute(
            title = planSaveTitle(saveView, saveTrip, req.vibe.label),
            points = saveTrip.savedPoints,
            segmentTypes = saveTrip.savedTypes,
            hasStart = trip.start != null,
            distanceKm = route.distanceKm,
            vibe = req.vibe.key,
            summary = route.summary,
            polyline = route.polyline,
            forceRoad = rename?.first?.takeIf { it.isNotEmpty() },
            gateway = rename?.second,
        ),
    )
    // Marks the result as saved; a later NaviLauncher rename calls unmarkSaved again.
    model.markSaved()
    Toast.makeText(ctx, "已保存到我的路线 · 仅自己可见", Toast.LENGTH_SHORT).show()
}

private fun pickRetry(
    model: CreateRouteViewModel,
    gate: LocateGate,
    setNavBusy: (Boolean) -> Unit,
    setNavPlan: (SegmentPlan?) -> Unit,
    msg: String,
    showNotice: (String?) -> Unit,
    option: RetryOption,
) {
    // The retry choice is applied to the model before the branch acts on it.
    PlanRetry.apply(option, model)
    when (option) {
        RetryOption.HandBuilt -> {
            model.backToInput()
            // Edit mode is turned on only when a result exists to return to.
            model.editing = model.result != null
            runHandBuilt(model, gate, setNavBusy, setNavPlan, msg, showNotice)
        }
        RetryOption.NoDirection -> model.restart()
        else -> generate(model, gate, setNavBusy, setNavPlan, msg, showNotice)
    }
}

/** Saves the hand-built plan under the given name. */
private fun commitSaveRoute(
    model: CreateRouteViewModel,
    draft: String,
    ctx: Context,
    fix: AiPlanPt?,
) {
    // handBuiltSaved returns null when the route cannot be built. The failure toast then depends
    // on endIsStart: a missing location in that case, a missing end otherwise.
    val route = model.handBuiltSaved(draft, fix)
    if (route != null) {
        RouteLibrary.save(route)
        Toast.makeText(ctx, "已保存到我的路线 · 仅自己可见", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(
            ctx,
            if (model.endIsStart) {
                "无法获取当前位置,路线未保存。请允许定位,或先指定起点。"
            } else {
                "没存上:先选终点"
            },
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/** Commits the save draft; requests a fix first when the route needs one and none is fresh. */
internal fun commitSave(
    model: CreateRouteViewModel,
    gate: LocateGate,
    ctx: Context,
    setSaveDraft: (String?) -> Unit,
    draft: String,
) {
    // A fix is waited for only when the route ends at the start, no start is chosen, and no fresh
    // fix exists. Otherwise the fresh fix, possibly null, is used at once.
    if (model.endIsStart && model.start == null && LastFix.fresh() == null) {
        gate.request { fix -> commitSaveRoute(model, draft, ctx, fix) }
    } else {
        commitSaveRoute(model, draft, ctx, LastFix.fresh())
    }
    // The panel closes right away, even while the location request is still pending.
    setSaveDraft(null)
}

/** Daily plan quota hint; hidden when unknown or uncapped, and for paid users with quota left. */
@Composable
fun PlanQuotaNote(quota: AIQuota?) {
    // A negative limit means uncapped, and a null quota means it is not known yet.
    if (quota == null || quota.limit < 0) return // unknown yet / uncapped
    if (quota.remaining > 0 && quota.paid) return
    val text: String
    val color: Color
    // Cases: remaining > 0 and unpaid shows the remaining count in the sub colour. Paid with
    // nothing left shows a warning that the quota resets tomorrow. Unpaid with nothing left warns
    // with the limit, e.g. limit 3 and remaining 0 shows 3.
    when {
        quota.remaining > 0 -> {
            text = "今日剩余 ${quota.remaining} 次 · 会员造路不限次"
            color = AppColors.sub
        }
        quota.paid -> {
            text = "今天造路太频繁了,明天 0 点恢复"
            color = AppColors.warn
        }
        else -> {
            text = "今日 ${quota.limit} 次已用完 · 开通会员造路不限次"
            color = AppColors.warn
        }
    }
    Text(text, color = color, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

/**
 * These are composable getters because they read theme values during composition; each access
 * builds the value again.
 */
private val SAVE_FIELD_COLORS
    @Composable get() = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = AppColors.card,
        unfocusedContainerColor = AppColors.card,
    )
private val SAVE_FIELD_TEXT
    @Composable get() = WtType.body.copy(color = AppColors.ink)

/** Single-line name field for the save draft. */
@Composable
private fun SaveNameField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        textStyle = SAVE_FIELD_TEXT,
        label = { Text("路线名称") },
        singleLine = true,
        colors = SAVE_FIELD_COLORS,
        modifier = modifier,
    )
}

/** Portrait dialog body: hint above, full-width field below. */
@Composable
private fun SaveDraftFields(value: String, onChange: (String) -> Unit) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(SAVE_DRAFT_HINT, color = AppColors.sub, style = WtType.sub)
        SaveNameField(value, onChange, Modifier.fillMaxWidth())
    }
}

/**
 * Title for the landscape card; the portrait AlertDialog writes the same text inline.
 */
private const val SAVE_DRAFT_TITLE = "保存到我的路线"

private const val SAVE_DRAFT_HINT = "保存当前分段配置,仅自己可见,可在「我的」里随时再跑"

/**
 * Landscape save card: an in-page overlay with a scrim, not a Dialog. It lifts
 * above the keyboard and switches to a compact layout while the keyboard is up.
 * Back cancels. The window is set to adjustResize while the card is shown and
 * its previous soft-input mode is restored afterwards.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SaveDraftCardLand(
    value: String,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // The system back gesture cancels the draft instead of leaving the screen.
    BackHandler(onBack = onCancel)
    val ctx = LocalContext.current
    val window = ctx.findActivity()?.window
    // Keyed on window. The previous soft-input mode is saved and adjustResize is set; on dispose
    // the saved mode is restored. Without a window, nothing is changed.
    DisposableEffect(window) {
        val prev = window?.attributes?.softInputMode
        @Suppress("DEPRECATION")
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose { prev?.let { window?.setSoftInputMode(it) } }
    }
    val keyboardUp = WindowInsets.isImeVisible
    // With the keyboard up, the card is wider (560 dp instead of 420 dp), sits at the top and uses
    // tighter padding, to fit the short space left.
    val maxW = if (keyboardUp) 560.dp else 420.dp
    Box(
        Modifier
            .fillMaxSize()
            .background(AppColors.ink.copy(alpha = 0.35f))
            .imePadding()
            // Keeps taps on the scrim from reaching the page behind.
            .pointerInput(Unit) {},
        contentAlignment = if (keyboardUp) Alignment.TopCenter else Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = if (keyboardUp) 4.dp else 16.dp)
                .widthIn(max = maxW)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = AppColors.card,
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(if (keyboardUp) 12.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(if (keyboardUp) 8.dp else 12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (keyboardUp) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(SAVE_DRAFT_TITLE, color = AppColors.ink, style = WtType.headline, maxLines = 1)
                        Text(SAVE_DRAFT_HINT, color = AppColors.sub, style = WtType.sub, modifier = Modifier.weight(1f))
                    }
                } else {
                    Text(SAVE_DRAFT_TITLE, color = AppColors.ink, style = WtType.headline)
                    Text(SAVE_DRAFT_HINT, color = AppColors.sub, style = WtType.sub)
                }
                // Field shares its row with the buttons while the keyboard is up.
                val rowGap = 10.dp
                Row(
                    horizontalArrangement = Arrangement.spacedBy(rowGap),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The field takes all width left after the buttons. With the keyboard up, two
                    // fixed 76 dp buttons share its row.
                    SaveNameField(value, onChange, Modifier.weight(1f))
                    if (keyboardUp) {
                        WildSecondaryButton(
                            "取消",
                            onCancel,
                            Modifier.width(76.dp),
                            min = 44.dp,
                        )
                        WildPrimaryButton(
                            "保存",
                            onSave,
                            Modifier.width(76.dp),
                            min = 44.dp,
                        )
                    }
                }
                // With the keyboard down, the buttons get a row of their own and split it equally.
                if (!keyboardUp) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(rowGap),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        WildSecondaryButton("取消", onCancel, Modifier.weight(1f), min = 44.dp)
                        WildPrimaryButton("保存", onSave, Modifier.weight(1f), min = 44.dp)
                    }
                }
            }
        }
    }
}
