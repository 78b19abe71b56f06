/*
 * Renders the publish sheet for one recorded track: a ready step, then analysis, then a result
 * step where the user sets the title, tags and difficulty and submits. On entry it loads a publish
 * plan for the track id. Starting analysis runs the suspend analyze callback on the composition's
 * coroutine scope and stores either the result or the ApiFailure. The step shown is picked in
 * order: an analysis error first, then a result, then a spinner while analyzing, otherwise the
 * ready step. The caller supplies the publish progress (publishing, submitted, mine), and this
 * composable only gathers the inputs for TrackPublishSubmit.submit.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AnalyzeTrackResult
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.TrackPublishReady
import cn.galnevia.app.data.TrackTitle
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.offroad.ImportCheckResult
import cn.galnevia.app.ui.offroad.SurfaceCheckState
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.launch

/** Sheet body: header + the ready → analyzing → result flow. */
@Composable
fun TrackPublishSheet(
    track: RecordedTrack,
    photos: RoutePhotoDraft,
    publishing: Boolean,
    submitted: Boolean,
    busyElsewhere: Boolean,
    mine: TrackPublishSubmit.State?,
    analyze: suspend (TrackPublishReady.Plan) -> AnalyzeTrackResult,
    onClose: () -> Unit,
) {
    // The state keyed on track.id starts over when a different track is shown. The unkeyed state
    // (authorDifficulty, backWhileBusy, cannedFail) carries across
    // that change.
    var prepared by remember(track.id) { mutableStateOf<TrackPublishReady.Plan?>(null) }
    // Set only when plan preparation fails; ReadyStep receives it together with the still-null
    // plan.
    var blockReason by remember(track.id) { mutableStateOf<String?>(null) }
    var analyzing by remember(track.id) { mutableStateOf(false) }
    var result by remember(track.id) { mutableStateOf<AnalyzeTrackResult?>(null) }
    var error by remember(track.id) { mutableStateOf<ApiFailure?>(null) }
    var tags by remember(track.id) { mutableStateOf(listOf<String>()) }
    // The title draft starts from TrackTitle.default of the track's name and is normalized only
    // when it is submitted.
    var titleDraft by remember(track.id) {
        mutableStateOf(TextFieldValue(TrackTitle.default(track.name)))
    }
    var surfaceCheck by remember(track.id) { mutableStateOf(ImportCheckResult()) }
    // Starts as the track's map polyline and is the polyline passed to submit.
    var publishPolyline by remember(track.id) { mutableStateOf(track.mapPolyline) }
    var checkState by remember(track.id) { mutableStateOf<SurfaceCheckState>(SurfaceCheckState.Checking) }
    var checkAttempt by remember(track.id) { mutableStateOf(0) }
    var authorDifficulty by remember { mutableStateOf(DificultyRater.defaultLabel) }
    // Set when the user tries to leave while a publish is still running.
    var backWhileBusy by remember { mutableStateOf(false) }
    // Shown as the failure only when mine has none, because mine?.failure takes precedence below.
    var cannedFail by remember { mutableStateOf<ApiFailure?>(null) }

    val scope = rememberCoroutineScope()

    /** Exit normally, but not while a publish is mid-flight. */
    val leave: () -> Unit = {
        if (publishing) backWhileBusy = true else onClose()
    }

    // Does nothing until a plan is prepared or while an analysis is already running, so repeated
    // taps cannot launch parallel calls. Setting analyzing first makes the next recomposition show
    // the spinner. The trailing Unit gives the lambda the () -> Unit shape that onStart and
    // onRetry need.
    val runAnalyze = {
        val plan = prepared
        if (plan != null && !analyzing) {
            analyzing = true; error = null
            scope.launch {
                try {
                    // The suspend call runs inside scope, so it is cancelled if the sheet leaves
                    // composition.
                    val out = analyze(plan)
                    result = out
                    // Replaces any earlier tag selection with the presets derived from this
                    // result.
                    tags = TrackPublishSurface.presetTags(out)
                } catch (f: ApiFailure) { error = f }
                // Runs after a success or a caught ApiFailure, so either one ends the spinner.
                analyzing = false
            }
        }
        Unit
    }

    // Keyed on track.id, so it reruns for a new track. If the failure has no message, a fixed
    // fallback text is used as the block reason.
    LaunchedEffect(track.id) {
        TrackPublishReady.prepare(track.id).fold(
            onSuccess = { prepared = it },
            onFailure = { blockReason = it.message ?: "剖面数据不可用" },
        )
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("发布轨迹", onClose = leave)
        when {
            // Checked before result, so a failed retry shows the error even when an earlier result
            // exists. Retry calls runAnalyze, which clears error before relaunching.
            error != null -> ErrorState(error!!, false, onRetry = { runAnalyze() })
            result != null -> {
                // While a publish is running and the user has tried to leave, this fixed warning
                // replaces the submit state's own note.
                val note = if (publishing && backWhileBusy)
                    "正在提交,请稍候 —— 这一步撤不回,先让它走完。"
                else mine?.note
                val failure = mine?.failure ?: cannedFail
                ResultStep(
                    result = result!!, tags = tags,
                    onToggleTag = { t -> tags = if (t in tags) tags - t else tags + t },
                    onRenameTitle = { titleDraft = it },
                    publishTitle = titleDraft, surfaceCheck = surfaceCheck,
                    checkState = checkState, onRetryCheck = { checkAttempt++ },
                    onLogin = { SessionExpiry.requestLogin() },
                    authorDifficulty = authorDifficulty,
                    onAuthorDifficulty = { authorDifficulty = it },
                    publishing = publishing,
                    publishEnabled = !publishing && !submitted && !busyElsewhere &&
                        publishTitleValid(titleDraft.text) &&
                        TrackPublishSurface.ready(surfaceCheck, authorDifficulty),
                    busyElsewhere = busyElsewhere,
                    note = note,
                    failure = failure,
                    photos = photos,
                    onPublish = {
                        val plan = prepared
                        val analyzed = result
                        if (plan != null && analyzed != null &&
                            TrackPublishSurface.ready(surfaceCheck, authorDifficulty)
                        ) {
                            // Cleared so that a warning from an earlier attempt does not carry
                            // over to this submission.
                            backWhileBusy = false
                            // The difficulty sent is combined from the surface check, the author's
                            // label and the analyzed difficulty. The guard above rechecks
                            // readiness even though publishEnabled already includes it.
                            TrackPublishSubmit.submit(
                                track, plan, analyzed, tags,
                                TrackTitle.normalize(titleDraft.text),
                                publishPolyline,
                                TrackPublishSurface.difficulty(surfaceCheck, authorDifficulty, analyzed.difficulty),
                                photos,
                            )
                        }
                    },
                )
            }
            // Reached only when there is neither an error nor a result.
            analyzing -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = AppColors.brand)
                    Spacer(Modifier.size(10.dp))
                    Text("系统处理轨迹中…", color = AppColors.sub, fontSize = 14.sp)
                }
            }
            else -> ReadyStep(track, prepared, blockReason, onStart = runAnalyze)
        }
    }
}
