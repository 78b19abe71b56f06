/*
 * Renders the trip log. TripLogScreen reads tracks, rider stats, profile and fuel data from the
 * app's stores and passes them, along with delete and auto-record callbacks, to TripLogContent.
 * TripLogContent can also be driven directly with plain values. On entry, the screen reloads the
 * ride ledger, waits a delay, and may then show a cloud-sync consent dialog. TripLogContent shows
 * a header, then a skeleton until data has loaded, then a lazy list: three fixed sections followed
 * by trips grouped under sticky month headers. Deletion goes through a shared pendingDelete state,
 * and only the confirm button of the dialog that state opens calls onDelete.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import cn.galnevia.app.data.DeleteTripPrompt
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideCredit
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.common.EmptyStateContent
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import cn.galnevia.app.data.FuelEstimate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.RideLedgerConsent
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.me.RideCloudConsentDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DISMISS_FRACTION = 0.5f

/** Upper bound for the font scale applied to a trip card's stat numerals. */
private const val TRIP_STAT_MAX_FONT_SCALE = 1.3f

/** Font scale at which a trip card's date moves onto its own line. */
const val TRIP_CARD_DATE_OWN_LINE_SCALE = 1.5f

/** Trip card stat numerals: body text in semi-bold. */
private val TRIP_STAT_VALUE = WtType.body.copy(fontWeight = FontWeight.SemiBold)

/** Gap kept at the ends of a trip card's stats block. */
private val TRIP_ENDS_GAP = 7.dp

/** Relative size of unit labels next to stat numerals. */
private val UNIT_EM = 0.73333335f.em

/**
 * The trip log.
 */
@Composable
fun TripLogScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onRecord: () -> Unit,
    onClear: () -> Unit = {},
    onOpenRideReport: () -> Unit = {},
) {
    // 进入足迹页时按需询问一次云同步授权。
    val scope = rememberCoroutineScope()
    // Set only by the effect below and cleared by the dialog's onClose, so the consent prompt
    // appears at most once per entry into composition unless shouldAskNow returns true again on a
    // later entry.
    var askCloud by remember { mutableStateOf(false) }
    // The Unit key starts this effect once when the screen enters composition. The reload must
    // finish before the delay starts, so the consent check runs against the freshly read ledger.
    LaunchedEffect(Unit) {
        // 读取失败时先静默重读一次。
        RideLedger.reloadIfUnreadable()
        // Short pause before the consent prompt may appear.
        delay(RideLedgerConsent.ASK_DELAY_MS)
        if (RideLedgerConsent.shouldAskNow()) askCloud = true
    }
    // The dialog stays shown for as long as askCloud is true. Closing it by any route goes through
    // onClose, which resets the flag.
    if (askCloud) {
        RideCloudConsentDialog(onClose = { askCloud = false })
    }

    val loaded = TrackStore.loaded
    val tracks = TrackStore.tracks
    val rides = RiderStats.rides
    val totalDistanceM = RiderStats.totalDistanceM
    val loggedIn = ProfileStore.isLoggedIn
    val autoRecord = TrackStore.autoRecord
    val basis = FuelEstimate.basis(ProfileStore.profile)
    // Removal runs in a coroutine on the screen's scope. The trailing Unit makes the lambda return
    // Unit instead of the Job from launch, so it fits the (String) -> Unit onDelete parameter.
    // Keying remember on scope keeps the same lambda instance across recompositions.
    val deleteTrip = remember(scope) { { id: String -> scope.launch { TrackStore.remove(id) }; Unit } }
    val setAutoRecord = remember { { on: Boolean -> TrackStore.autoRecord = on } }

    // The positional arguments follow TripLogContent's parameter order: loaded, tracks, rides,
    // totalM, fuel, loggedIn, autoRecord, onBack, onOpen, onRecord, onDelete, onAutoRecord.
    // Reordering either side would silently swap values of the same type, such as the two
    // Booleans.
    TripLogContent(
        loaded, tracks, rides, totalDistanceM, basis, loggedIn, autoRecord,
        onBack, onOpen, onRecord, deleteTrip, setAutoRecord, onClear = onClear, onOpenReport = onOpenRideReport,
    )
}

/**
 * 行程记录的列表:置顶三项(月报入口、生涯总计、自动记录开关),其下按月分组的行程卡;
 * 左滑或读屏「删除」先弹确认,确认后才删。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TripLogContent(
    loaded: Boolean,
    tracks: List<RecordedTrack>,
    rides: Int,
    totalM: Long,
    fuel: FuelBasis,
    loggedIn: Boolean = true,
    autoRecord: Boolean = false,
    onBack: () -> Unit = {},
    onOpen: (String) -> Unit = {},
    onRecord: () -> Unit = {},
    onDelete: (String) -> Unit = {},
    onAutoRecord: (Boolean) -> Unit = {},
    onClear: () -> Unit = {},
    onOpenReport: () -> Unit = {},
    pendingDeleteId: String? = null,
    showFuelInfo: Boolean = false,
) {
    // The harness may open the prompt for one track straight away.
    val pendingDelete: MutableState<RecordedTrack?> =
        remember(pendingDeleteId, tracks.any { it.id == pendingDeleteId }) { mutableStateOf(pendingDeleteId?.let { id -> tracks.firstOrNull { it.id == id } }) }
    // The pendingDelete state above is keyed on whether the requested id is present in tracks. If
    // the track arrives after a later load, the state is rebuilt and then holds it. section is a
    // renderer invoked with each of the three fixed ids in the list below.
    val section = TripSectionContent(
        rememberMonthReportM(), onOpenReport, rides, totalM, tracks, loggedIn, fuel, showFuelInfo, autoRecord, onAutoRecord,
    )
    // The item renderer receives the same pendingDelete state that the dialog at the bottom reads.
    // A delete request from a trip item therefore opens the confirmation dialog instead of
    // removing the track directly.
    val trip = TripSwipeItem(pendingDelete, fuel, onOpen)
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("行程记录", onBack, action = { TextButton(onClick = onRecord) { Text("随便溜溜", color = AppColors.brand) } })
        // return@Column leaves only the Column lambda, so the list is skipped while loading. The
        // delete dialog below is outside the Column and is still evaluated.
        if (!loaded) {
            TripLogSkeleton()
            return@Column
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // The three fixed ids double as keys, which keeps the top sections' identity stable as
            // trips are added or removed below them.
            items(listOf("report", "overall", "auto"), key = { it }) { id ->
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { section(id) }
            }
            // The empty-state item is only added when there are no tracks at all. The three fixed
            // sections above it are still shown.
            if (tracks.isEmpty()) {
                item(key = "empty") {
                    EmptyStateContent(
                        WtEmptyArt.TRACK, "还没有行程记录", "点右上「随便溜溜」边骑边记", "打开随便溜溜", onRecord,
                        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
                    )
                }
            }
            // Header keys carry a "month-" prefix so they stay apart from the fixed section keys
            // and the track-id keys in the same LazyColumn.
            tracks.monthsOf().forEach { g ->
                stickyHeader(key = "month-" + g.key) { TripMonthHeaderItem(g) }
                items(g.tracks, key = { it.id }) { t ->
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { trip(t) }
                }
            }
        }
    }
    // While pendingDelete holds a track, this dialog is shown. Confirm calls onDelete with that
    // track's id and then clears the state. Cancel and outside dismissal only clear it, so nothing
    // is deleted. The body combines fixed text with the trip's count from
    // TripPhotoStore.unsavedCount.
    pendingDelete.value?.let { t ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(deleteDialogTitle(t.title)) },
            text = {
                Text(
                    DeleteTripPrompt.body(
                        "这条轨迹会从本机移除,不能恢复。已经计入的生涯累计和徽章不会因此减少。",
                        TripPhotoStore.unsavedCount(t.id),
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(t.id)
                    pendingDelete.value = null
                }) { Text("删除", color = AppColors.danger) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Shows one trip. The whole card exposes a single spoken description and a custom "删除"
 * accessibility action that calls onDelete, while the visible children are hidden from
 * accessibility services.
 */
@Composable
fun TripCard(t: RecordedTrack, fuel: FuelBasis, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Only the first tag is shown. A null or empty tag list, or a blank first tag, gives null.
    val tag = t.tags?.firstOrNull()?.takeUnless { it.isBlank() }
    WtCard(
        modifier = Modifier.semantics {
            contentDescription = tripCardSpoken(t, tag, fuel)
            this.customActions = listOf(
                CustomAccessibilityAction("删除") {
                    onDelete()
                    true
                }
            )
        },
        onClick = onOpen
    ) {
        // Clearing the children's semantics stops screen readers from reading the title, date and
        // stats a second time after the card's contentDescription.
        Column(modifier = Modifier.clearAndSetSemantics { }) {
            // At large font scales the date moves below the title instead of sharing its row.
            if (LocalDensity.current.fontScale >= TRIP_CARD_DATE_OWN_LINE_SCALE) {
                // For example, at fontScale 1.5 or above, the date gets its own row under the
                // title. At 1.3 it shares the title's row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TripTitleRow(t, tag)
                }
                Spacer(Modifier.size(4.dp))
                FitText(
                    text = Fmt.dayTime(t.createdAt),
                    style = WtType.micro,
                    color = AppColors.sub,
                    minScale = 0.7f
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all the width the date does not take, so a long
                    // title yields space instead of pushing the date off the row.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TripTitleRow(t, tag)
                    }
                    Spacer(Modifier.size(4.dp))
                    FitText(
                        text = Fmt.dayTime(t.createdAt),
                        style = WtType.micro,
                        color = AppColors.sub,
                        minScale = 0.7f
                    )
                }
            }
            // Null names become empty strings, so the emptiness checks below cover both missing
            // and empty names.
            val startName = t.startName ?: ""
            val endName = t.endName ?: ""
            // The route is shown only when a start name exists. A loop shows a single line with
            // the start name. Otherwise both ends are needed, so a non-loop trip with a start but
            // no end shows no route.
            if (startName.isNotEmpty()) {
                if (RideCredit.isLoop(t)) {
                    Spacer(Modifier.size(11.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Loop,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = AppColors.brand
                        )
                        Spacer(Modifier.size(7.dp))
                        Text(
                            text = "环线 · " + startName,
                            color = AppColors.sub,
                            style = WtType.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else if (endName.isNotEmpty()) {
                    Spacer(Modifier.size(11.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(TRIP_ENDS_GAP),
                        horizontalAlignment = Alignment.Start
                    ) {
                        TripEndLine(startName, true)
                        TripEndLine(endName, false)
                    }
                }
            }
            // The divider separates the header and route from the stats, with equal 11dp spacing
            // above and below.
            Spacer(Modifier.size(11.dp))
            HorizontalDivider(thickness = 0.5.dp, color = AppColors.line)
            Spacer(Modifier.size(11.dp))
            // Only the stats row is limited to TRIP_STAT_MAX_FONT_SCALE. The title, date and route
            // above still follow the full system font scale.
            CapFontScale(TRIP_STAT_MAX_FONT_SCALE) {
                TripStatsRow(track = t, basis = fuel)
            }
        }
    }
}
