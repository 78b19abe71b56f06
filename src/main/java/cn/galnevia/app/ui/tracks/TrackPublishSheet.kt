/*
 * Turns a recorded track into a route submitted for review, in two screens chosen by whether an
 * analysis result exists. TrackPublishSheet first runs the points through TrackPublishReady, which
 * gives either a plan with its encoded polyline or a block reason. ReadyStep shows that plan and
 * starts TrackAnalyzer, and the returned result switches the sheet to ResultStep. With a result in
 * hand, a surface check runs through the injected api, and its outcome decides whether the author
 * must pick a difficulty before submit is enabled. The submit is handed to TrackPublishSubmit,
 * whose shared state is read back for in-flight, submitted and other-track status, and a finished
 * submit closes the sheet after a short pause.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AnalyzeTrackResult
import cn.galnevia.app.data.AnalyzePt
import cn.galnevia.app.data.AnalyzeTrackBody
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.ElevSource
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.data.RouteSurface
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackPublishReady
import cn.galnevia.app.data.TrackTitle
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.RoutePhotoPickerRow
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.routePhotoDraftForShot
import cn.galnevia.app.ui.offroad.ImportCheckResult
import cn.galnevia.app.ui.offroad.ImportHintCard
import cn.galnevia.app.ui.offroad.ImportSurfaceLine
import cn.galnevia.app.ui.offroad.OffroadApi
import cn.galnevia.app.ui.offroad.OffroadHttp
import cn.galnevia.app.ui.offroad.SurfaceCheckRow
import cn.galnevia.app.ui.offroad.SurfaceCheckState
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * ResultStep shows this note when the normalized title draft still equals the normalized AI title.
 */
const val AI_NOTE_TITLE_BY_AI = "标题、标签与摘要由 AI 生成,仅供参考;标题与标签可在发布前修改"

/**
 * ResultStep shows this note instead once the title no longer matches the AI's, while tags or a
 * summary still came from the analysis.
 */
const val AI_NOTE_TITLE_EDITED = "标签与摘要由 AI 生成,仅供参考;标题与标签可在发布前修改"

/**
 * Shown at the top of the sheet only while a back press has been made and this track's submit is
 * still in flight.
 */
private const val BACK_WHILE_PUBLISHING = "正在提交,请稍候 —— 这一步撤不回,先让它走完。"

/**
 * Passed to ResultStep as submitNote once the ledger holds a note for this track, which locks the
 * form and starts the auto-close.
 */
private const val PUBLISH_SUBMITTED = "已提交,审核通过后在发现展示"

// Savers for state that has to survive a configuration change; the analysis
// result round-trips through JSON.
private val SaverJson = Json { ignoreUnknownKeys = true }

/**
 * A null result saves nothing, and a stored string that fails to decode restores as null instead
 * of throwing; ignoreUnknownKeys lets extra keys in the stored JSON decode.
 */
private val AnalyzeResultSaver = Saver<AnalyzeTrackResult?, String>(
    save = { result -> result?.let { SaverJson.encodeToString(AnalyzeTrackResult.serializer(), it) } },
    restore = { raw ->
        runCatching { SaverJson.decodeFromString(AnalyzeTrackResult.serializer(), raw) }.getOrNull()
    },
)

/**
 * A List may not be storable in a saved-state bundle, while an ArrayList of strings is; restore
 * hands that ArrayList back as the List.
 */
private val StringListSaver = Saver<List<String>, ArrayList<String>>(
    save = { ArrayList(it) },
    restore = { it },
)

// Generic fallback sentences. Treated as "no detail" so the failure line falls
// back to a neutral retry hint instead of a message that says nothing specific.
private val LOCAL_FALLBACKS = setOf("稍后再试", "请稍后重试", "处理失败,稍后再试", "加载失败", "服务器开小差了,稍后再试")

// Vocabulary offered on top of whatever tags the server proposes.
private val TAG_VOCAB = listOf("弯道", "风景", "海拔", "长途", "休闲", "遛弯", "空旷", "盘山", "环线")

// Difficulty keys and labels the author can pick for unpaved publishes.
private val AUTHOR_DIFFICULTY_OPTIONS = listOf(
    "easy" to "简单",
    "medium" to "中等",
    "hard" to "困难",
    "expert" to "专家",
)

/**
 * Publish sheet for a recorded track: prepares the publishable plan and
 * polyline, runs the analysis, lets the user review title/tags/surface and
 * submits the route for review.
 */
@Composable
fun TrackPublishSheet(
    track: RecordedTrack,
    points: List<TrackPoint>,
    /** true = submitted for publishing; false = kept local. */
    onClose: (Boolean) -> Unit,
    result: AnalyzeTrackResult? = null,
    titleOverride: String? = null,
    /** Pre-filled failure shown on the result step. */
    failure: ApiFailure? = null,
    api: OffroadApi = OffroadHttp,
    difficulty: String? = null,
) {
    // Scope of this composition, so an analysis launched by runAnalyze is cancelled when the sheet
    // leaves the screen.
    val scope = rememberCoroutineScope()
    RecordLayerCovers.Mark()
    // Keyed on track.id so a different track starts over; the evaluation effect below fills
    // exactly one of prepared and blockReason.
    var prepared by remember(track.id) { mutableStateOf<TrackPublishReady.Plan?>(null) }
    var blockReason by remember(track.id) { mutableStateOf<String?>(null) }
    // While true, ReadyStep is handed a null plan, which hides the plan figures and disables its
    // button, so a second analysis can't be started.
    var analyzing by remember { mutableStateOf(false) }

    // The analysis result, the edited tags and the title draft survive a
    // configuration change.
    var analyzeResult by rememberSaveable(track.id, stateSaver = AnalyzeResultSaver) { mutableStateOf(result) }
    // Local failure of the analysis call.
    var analyzeError by remember { mutableStateOf<ApiFailure?>(null) }
    // Starts from the passed result's tags; a fresh analysis replaces the whole list, discarding
    // earlier toggles.
    var tags by rememberSaveable(track.id, stateSaver = StringListSaver) {
        mutableStateOf(result?.tags ?: emptyList())
    }
    // The AI title is filled in and stays editable until the publish.
    var titleDraft by rememberSaveable(track.id, stateSaver = TextFieldValue.Saver) {
        // Precedence is titleOverride, then the result's title, then the track title if a result
        // exists without one, else empty. Example: no override and a result whose title is null
        // gives track.title; no result at all gives "". The cursor is placed at the end.
        val initial = titleOverride ?: result?.let { it.title ?: track.title } ?: ""
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    // Empty means not computed yet; the surface check waits for it to be non-empty.
    var publishPolyline by remember(track.id) { mutableStateOf("") }
    // Once set, the surface check effect returns early, so a successful check is never repeated
    // for this track.
    var surfaceCheck by remember(track.id) { mutableStateOf<ImportCheckResult?>(null) }
    var checkState by remember(track.id) { mutableStateOf<SurfaceCheckState>(SurfaceCheckState.Idle) }
    // Only a counter used as an effect key: bumping it re-runs the surface check after a failure.
    var checkAttempt by remember(track.id) { mutableStateOf(0) }
    var authorDifficulty by rememberSaveable { mutableStateOf(difficulty) }
    // Set when the user tries to leave while a submit is in flight.
    var backWhilePublishing by remember { mutableStateOf(false) }
    // Seeded from the failure parameter; cleared when a submit starts and, for login kinds, when a
    // login lands.
    var cannedFailure by remember { mutableStateOf(failure) }
    // One photo draft per sheet, handed to both the picker row and the submit.
    val routePhoto = remember { routePhotoDraftForShot() }

    // The submit lives in a ledger outside this sheet, so read it instead of
    // a local in-flight flag.
    val ledger = TrackPublishSubmit.state
    // mine is set only when the ledger entry belongs to this track; an in-flight entry for another
    // track sets otherInFlight, which blocks this submit.
    val mine = ledger?.takeIf { it.trackId == track.id }
    val submitInFlight = mine?.inFlight == true
    // A finished submit is recognised by its note, which also drives the auto-close effect below.
    val submitted = mine?.note != null
    val otherInFlight = ledger?.inFlight == true && mine == null
    val loggedIn = ProfileStore.isLoggedIn

    // A login that lands while the sheet is open clears the login failures.
    LaunchedEffect(loggedIn) {
        // Runs on each change of loggedIn but acts only when it turns true; failures of other
        // kinds stay on screen.
        if (!loggedIn) return@LaunchedEffect
        if (analyzeError?.kind.isLoginKind()) analyzeError = null
        if (cannedFailure?.kind.isLoginKind()) cannedFailure = null
        TrackPublishSubmit.dropLoginFailure(track.id)
    }

    // Evaluate the track once: either a publishable plan plus its polyline,
    // or the reason it can't be published.
    LaunchedEffect(track.id, points) {
        // Keeps the first outcome: a new points list relaunches this effect, but it returns once
        // either field is set.
        if (prepared != null || blockReason != null) return@LaunchedEffect
        when (val out = TrackPublishReady.evaluate(points, ElevSource.of(track.elevSource))) {
            is TrackPublishReady.Outcome.Ready -> {
                // The polyline is encoded off the main thread and assigned before prepared, so a
                // plan never appears with an empty polyline for the check or the submit.
                publishPolyline = withContext(Dispatchers.Default) { TrackMath.polyline(out.plan.points) }
                prepared = out.plan
            }
            is TrackPublishReady.Outcome.Blocked -> blockReason = out.reason
        }
    }

    // Does nothing without a plan; ReadyStep's button is disabled in that case anyway.
    fun runAnalyze() {
        val currentPlan = prepared ?: return
        analyzing = true
        analyzeError = null
        scope.launch {
            try {
                val analyzed = TrackAnalyzer.analyze(track, currentPlan)
                // Server tags replace the list; the title draft is overwritten only when the
                // server returns a title.
                tags = analyzed.tags.orEmpty()
                analyzed.title?.let { titleDraft = TextFieldValue(it, TextRange(it.length)) }
                // Assigned last so the switch to ResultStep happens after tags and title are
                // already in place.
                analyzeResult = analyzed
            } catch (e: Exception) {
                // Cancellation is rethrown so leaving the sheet isn't reported as an analysis
                // failure.
                if (e is CancellationException) throw e
                analyzeError = apiFailure(e, "请稍后重试")
            } finally {
                // Runs on success, failure and cancellation alike, so the button is never left
                // disabled.
                analyzing = false
            }
        }
    }

    // Surface check for the analysed track through api.checkImport. Any
    // failure is reported through checkState.
    LaunchedEffect(analyzeResult != null, publishPolyline, loggedIn, checkAttempt) {
        // Keyed on the presence of a result rather than the result itself; loggedIn re-runs the
        // check after a login, and checkAttempt re-runs it on retry.
        val currentPlan = prepared
        // Returns without change if there is no result yet, the check has already succeeded, or
        // the plan or polyline is still missing.
        if (analyzeResult == null || surfaceCheck != null || publishPolyline.isEmpty() || currentPlan == null) return@LaunchedEffect
        // Logged out, no request is made; the row offers a login instead.
        if (!loggedIn) { checkState = SurfaceCheckState.NeedLogin; return@LaunchedEffect }
        checkState = SurfaceCheckState.Checking
        try {
            // Sends the normalized title draft, or the track title when that is empty, with the
            // plan's duration.
            surfaceCheck = api.checkImport(
                publishPolyline,
                TrackTitle.normalize(titleDraft.text).ifEmpty { track.title },
                currentPlan.durationS,
            )
            // With surfaceCheck set, ResultStep shows the check result instead of the status row.
            checkState = SurfaceCheckState.Idle
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Leaves surfaceCheck null, so a retry via checkAttempt can run the check again.
            checkState = SurfaceCheckState.ofFailure(e)
        }
    }

    // While a submit is in flight the sheet stays open; otherwise leaving
    // also acknowledges a finished attempt in the ledger.
    val requestClose: () -> Unit = {
        if (submitInFlight) {
            // The sheet stays open; the flag only shows the warning banner.
            backWhilePublishing = true
        } else {
            // Acknowledges a finished attempt before reporting whether it was submitted.
            TrackPublishSubmit.dropFinished(track.id)
            onClose(submitted)
        }
    }

    // Once submitted, leave the note on screen briefly and close.
    LaunchedEffect(submitted) {
        // Fires only once the note appears, so a failed submit never closes the sheet.
        if (!submitted) return@LaunchedEffect
        // Keeps the submitted note readable for 1.2 seconds before closing.
        delay(1200L)
        TrackPublishSubmit.dropFinished(track.id)
        onClose(true)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = AppColors.bg) {
        Column(Modifier.fillMaxSize()) {
            // Both conditions are required, so the banner disappears once the submit finishes even
            // though the flag stays set.
            if (backWhilePublishing && submitInFlight) {
                Text(
                    BACK_WHILE_PUBLISHING, color = AppColors.warn, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
            val current = analyzeResult
            if (current == null) {
                // A block reason takes precedence over an analysis failure as the warning.
                ReadyStep(
                    track = track,
                    plan = prepared.takeUnless { analyzing },
                    warning = blockReason ?: analyzeError?.let { submitFailureText(it) },
                    onPublish = ::runAnalyze,
                )
            } else {
                // canSubmit example: a check that needs an author difficulty with none picked
                // keeps the button disabled, as does a title that normalizes to empty or runs past
                // 60.
                ResultStep(
                    result = current,
                    tags = tags,
                    onToggleTag = { tag -> tags = if (tag in tags) tags - tag else tags + tag },
                    value = titleDraft,
                    onValueChange = { titleDraft = it },
                    surfaceCheck = surfaceCheck,
                    checkState = checkState,
                    onRetryCheck = { checkAttempt++ },
                    onCheckLogin = { SessionExpiry.requestLogin() },
                    authorDifficulty = authorDifficulty,
                    onAuthorDifficulty = { authorDifficulty = it },
                    submitting = submitInFlight,
                    canSubmit = !submitInFlight && !submitted && !otherInFlight &&
                        publishTitleValid(titleDraft.text) &&
                        (!TrackPublishSurface.needsAuthorDifficulty(surfaceCheck) || authorDifficulty != null),
                    otherInFlight = otherInFlight,
                    submitNote = if (submitted) PUBLISH_SUBMITTED else null,
                    failure = cannedFailure,
                    draft = routePhoto,
                    onSubmit = submit@{
                        // Needs the plan that the result was computed from; the captured result,
                        // title, tags and photos are sent with it.
                        val currentPlan = prepared ?: return@submit
                        cannedFailure = null
                        // Returns nothing here; progress and outcome come back through
                        // TrackPublishSubmit.state on recomposition.
                        TrackPublishSubmit.submit(
                            track = track,
                            p = currentPlan,
                            polyline = publishPolyline,
                            r = current,
                            title = TrackTitle.normalize(titleDraft.text),
                            tags = tags,
                            difficulty = authorDifficulty,
                            photos = routePhoto,
                        )
                    },
                )
            }
        }
    }

    // Always intercepts back, so every exit goes through requestClose and its in-flight check.
    WtBackHandler(true) { requestClose() }
}

// Login-denied outcomes are offered a login action instead of only a failure line.
internal fun ErrorKind?.isLoginKind(): Boolean = this == ErrorKind.NEVER_LOGGED_IN || this == ErrorKind.LOGIN_EXPIRED

/**
 * Login, suspension and network kinds get fixed texts; refused and other kinds show the server
 * message unless it is blank, one of LOCAL_FALLBACKS, or starts with the network prefix. Example:
 * a message "加载失败" becomes "请稍后重试".
 */
internal fun submitFailureText(f: ApiFailure): String = when (f.kind) {
    ErrorKind.NEVER_LOGGED_IN -> "登录后即可使用这项功能"
    ErrorKind.LOGIN_EXPIRED -> "重新登录后即可继续发布"
    ErrorKind.SUSPENDED -> "暂停期间无法使用导航、发现、造路和约伴,已购买的会员权益不受影响。你可以提交申诉,我们会人工查看。"
    ErrorKind.NETWORK -> "请检查网络后重试;山区、隧道里信号弱属正常"
    ErrorKind.REFUSED, ErrorKind.OTHER -> f.message.takeUnless {
        it.isBlank() || it in LOCAL_FALLBACKS || it.startsWith("网络不给力")
    } ?: "请稍后重试"
}

/**
 * Measured after normalization with TrackTitle.length, against the same 60 limit the title field
 * shows.
 */
internal fun publishTitleValid(raw: String): Boolean {
    val normalized = TrackTitle.normalize(raw)
    return normalized.isNotEmpty() && TrackTitle.length(normalized) <= 60
}

/**
 * First step: the track title, the published distance compared with the raw one, any block or
 * failure warning, and the button that starts the analysis.
 */
@Composable
internal fun ReadyStep(track: RecordedTrack, plan: TrackPublishReady.Plan?, warning: String?, onPublish: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(track.title, color = AppColors.ink, style = WtType.title.copy(fontWeight = FontWeight.Bold))
        val pst = plan
        WtCard {}
        if (pst != null) {
            // With one segment, the text explains that the difference is the hidden start and end;
            // with several, it just closes the bracket and the paragraph below explains.
            Text(
                "发布里程 " + Fmt.rideKm(pst.distanceM) + "(原始 " + Fmt.rideKm(track.distanceM) +
                    if (pst.segments > 1) ")" else ",差额是被隐去的起终点)",
                color = AppColors.sub, fontSize = 12.sp,
            )
            // With several segments only the longest continuous one is published.
            if (pst.segments > 1) {
                // Example: segments 3 gives "2" jumps, and the dropped distance shown is
                // trimmedDistanceM minus distanceM.
                Text(
                    "差额分两部分:起终点与每处定位跳变两侧各隐去 400 米,以及 " + (pst.segments - 1) +
                        " 处定位跳变(隧道里或长时间失锁后重新定位)之后丢掉的 " +
                        Fmt.rideKm(pst.trimmedDistanceM - pst.distanceM) +
                        " —— 跳变两侧不是你真骑过的路,所以只发布连续最长的那一段。",
                    color = AppColors.sub, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
        if (warning != null) Row(verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Filled.Warning, null, tint = AppColors.warn,
                modifier = Modifier.size(15.dp).padding(top = 2.dp),
            )
            Spacer(Modifier.size(5.dp))
            Text(warning, color = AppColors.warn, fontSize = 12.sp, lineHeight = 17.sp)
        }
        // Disabled while the plan is null, that is for a blocked track or while an analysis runs.
        WildPrimaryButton(text = "发布到发现", onClick = onPublish, enabled = plan != null)
        Spacer(Modifier.size(12.dp))
    }
}

/**
 * Second step: edits title and tags, shows the surface check, difficulty, summary, AI note,
 * warnings and photos, then submits; locked turns off edits once a submit runs or has finished.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ResultStep(
    result: AnalyzeTrackResult, tags: List<String>, onToggleTag: (String) -> Unit,
    value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit,
    surfaceCheck: ImportCheckResult?, checkState: SurfaceCheckState,
    onRetryCheck: () -> Unit, onCheckLogin: () -> Unit,
    authorDifficulty: String?,
    onAuthorDifficulty: (String) -> Unit,
    submitting: Boolean, canSubmit: Boolean, otherInFlight: Boolean, submitNote: String?,
    failure: ApiFailure?, draft: RoutePhotoDraft, onSubmit: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // A running or finished submit locks the form.
    val locked = submitting || submitNote != null
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TrackTitleField(
            value = value, onValueChange = onValueChange,
            label = "标题", placeholder = "路线标题",
            maxChars = 60, overLimitText = "标题最多 60 个字",
            enabled = !locked,
            onImeDone = { keyboard?.hide(); focusManager.clearFocus() },
        )
        // The route line is shown only when both names came back.
        if (result.startName != null && result.endName != null) {
            Text(
                "${result.startName} → ${result.endName}",
                color = AppColors.sub, fontSize = 14.sp,
            )
        }
        // Tags: the fixed vocabulary plus anything the server proposed, toggleable.
        Text("标签(点选增删)", color = AppColors.sub, fontSize = 12.sp)
        // Recomputed only when the result's tags change; vocabulary comes first, then non-blank
        // server tags, with duplicates removed. Example: server tags ["风景", "夜骑"] give the 9
        // vocabulary words plus "夜骑".
        val chips = remember(result.tags) {
            (TAG_VOCAB + result.tags.orEmpty().filter { it.isNotBlank() }).distinct()
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            chips.forEach { tag ->
                Box(Modifier.clip(RoundedCornerShape(6.dp)).clickable { onToggleTag(tag) }) {
                    // A chip is drawn as selected when its text is in the current tag list.
                    Chip(tag, AppColors.brand, tag in tags)
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("路面", color = AppColors.sub, fontSize = 12.sp)
            val ok = surfaceCheck
            if (ok != null) {
                ImportSurfaceLine(ok.surface, ok.unpavedPct)
                // Off-road results also get the server hint, if any, and the restricted-area
                // warning.
                if (ok.surface == RouteSurface.Offroad.api) {
                    ok.hint?.let { ImportHintCard(it) }
                    Text(
                        "请勿发布穿越自然保护区、禁止通行区域的路线;越野路线人工审核通过后才会公开",
                        color = AppColors.warnDeep, fontSize = 11.sp, lineHeight = 16.sp,
                    )
                }
            } else {
                // Shows checking, failure with retry, or need-login according to checkState.
                SurfaceCheckRow(checkState, onRetryCheck, onCheckLogin)
            }
        }
        // Paved routes show the analysis' own difficulty estimate.
        if (surfaceCheck?.surface == RouteSurface.Paved.api) {
            // Unknown difficulty values fall back to a middle label via difficultyLabel.
            result.difficulty?.let { Text("难度:" + difficultyLabel(it), color = AppColors.sub, fontSize = 12.sp) }
        }
        // Otherwise the author picks the difficulty when the surface requires it.
        if (TrackPublishSurface.needsAuthorDifficulty(surfaceCheck)) {
            // Stays visible but disabled while the form is locked, so the chosen value remains
            // readable.
            AuthorDifficultyPicker(authorDifficulty, enabled = !locked, onSelect = onAuthorDifficulty)
        }
        result.summary?.takeUnless { it.isBlank() }?.let { summary ->
            WtCard {
                Text(summary, color = AppColors.ink, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        // Provenance note, worded by whether the title is still the AI's.
        val titleByAi = result.title?.let { TrackTitle.normalize(it) } == TrackTitle.normalize(value.text)
        // The note appears only if some AI-provided content is still on screen.
        if (titleByAi || tags.isNotEmpty() || !result.summary.isNullOrBlank()) {
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.AutoAwesome, null, tint = AppColors.sub,
                    modifier = Modifier.padding(top = 2.dp).size(13.dp),
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    if (titleByAi) AI_NOTE_TITLE_BY_AI else AI_NOTE_TITLE_EDITED,
                    color = AppColors.sub, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
        result.warnings?.forEach { w ->
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.Warning, null, tint = AppColors.warn,
                    modifier = Modifier.size(13.dp).padding(top = 2.dp),
                )
                Spacer(Modifier.size(4.dp))
                Text(w, color = AppColors.warn, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        // The picker is disabled while locked; its callback asks for login.
        RoutePhotoPickerRow(draft, locked) {
            SessionExpiry.requestLogin()
        }
        Text(
            "发布到「发现」采用先审后发:起终点已做隐私处理,审核通过后公开;原始完整轨迹仅你可见。" +
                if (!locked) "还没提交 —— 点下面这颗按钮才会。" else "",
            color = AppColors.sub, fontSize = 11.sp, lineHeight = 16.sp,
        )
        if (submitNote != null) Text(
            submitNote, color = AppColors.brand,
            fontSize = 13.sp, lineHeight = 18.sp,
        )
        if (failure != null) {
            Text(
                "发布失败:" + submitFailureText(failure),
                color = AppColors.warnDeep, style = WtType.caption,
            )
            // A never-logged-in user is sent to login, an expired session to re-login.
            if (failure.kind.isLoginKind()) WildSecondaryButton(
                text = "去登录",
                onClick = {
                    if (failure.kind == ErrorKind.NEVER_LOGGED_IN) SessionExpiry.requestLogin()
                    else SessionExpiry.askRelogin()
                },
            )
        }
        // Only one track is submitted at a time.
        if (otherInFlight) {
            Text(
                "另一条轨迹正在提交,稍等一下再发这条。",
                color = AppColors.sub, fontSize = 12.sp,
            )
        }
        // Also disabled while a photo is still uploading, so the submit never starts before the
        // upload finishes.
        WildPrimaryButton(
            text = if (submitting) "提交中…" else "确认发布",
            onClick = onSubmit,
            enabled = canSubmit && !draft.isUploading,
        )
        Spacer(Modifier.size(12.dp))
    }
}

/**
 * valueOf throws for any key that is not an enum name; that case shows the fixed fallback label.
 */
private fun difficultyLabel(d: String): String =
    runCatching { Difficulty.valueOf(d).label }.getOrDefault("中等")

/**
 * Difficulty choices for the author; two per row at large font scales.
 */
@Composable
private fun AuthorDifficultyPicker(selected: String?, enabled: Boolean, onSelect: (String) -> Unit) {
    // At font scale 1.5 or above the 4 options split into 2 rows of 2; otherwise they share one
    // row.
    val perRow = if (LocalDensity.current.fontScale >= 1.5f) 2 else 4
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("难度", color = AppColors.sub, fontSize = 12.sp)
        AUTHOR_DIFFICULTY_OPTIONS.chunked(perRow).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowItems.forEach { (key, label) ->
                    val isSel = selected == key
                    val shape = RoundedCornerShape(10.dp)
                    // weight(1f) gives each option an equal share of its row; only unselected
                    // options get a border, and selectable with the RadioButton role exposes the
                    // choice to accessibility.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(shape)
                            .background(if (isSel) AppColors.brand else AppColors.card, shape)
                            .then(if (isSel) Modifier else Modifier.border(1.dp, AppColors.line, shape))
                            .selectable(selected = isSel, enabled = enabled, role = Role.RadioButton, onClick = { onSelect(key) })
                            .semantics { contentDescription = "难度 $label" }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            color = if (isSel) AppColors.card else AppColors.ink,
                            fontSize = 15.sp, fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        Text("非铺装路线的难度由你来选", color = AppColors.sub, fontSize = 11.sp)
    }
}

/** 云端分析一条待发布的轨迹:按计划的起终点与各项数字给出标题、起终点名、标签与难度。 */
internal object TrackAnalyzer {
    /**
     * Sends the plan's start and end points and its figures in AnalyzeTrackBody's constructor
     * order; exceptions propagate to runAnalyze, which turns them into analyzeError.
     */
    suspend fun analyze(track: RecordedTrack, plan: TrackPublishReady.Plan): AnalyzeTrackResult =
        Api.service.analyzeTrack(
            AnalyzeTrackBody(
                AnalyzePt(plan.start.lat, plan.start.lon),
                AnalyzePt(plan.end.lat, plan.end.lon),
                plan.distanceM,
                plan.durationS,
                plan.maxSpeedKmh,
                plan.ascentM,
                plan.curviness,
            )
        )
}
