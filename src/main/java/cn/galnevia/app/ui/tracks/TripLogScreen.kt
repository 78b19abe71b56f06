package cn.galnevia.app.ui.tracks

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
) {
    // 进入足迹页时按需询问一次云同步授权。
    val scope = rememberCoroutineScope()
    var askCloud by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // 读取失败时先静默重读一次。
        RideLedger.reloadIfUnreadable()
        // Short pause before the consent prompt may appear.
        delay(450)
        // Checked only after the reload and the pause, so the decision sees the reloaded ledger.
        if (RideLedgerConsent.shouldAskNow()) askCloud = true
    }
    if (askCloud) {
        // Dismissing clears the flag, so the dialog stays closed until the screen is entered
        // again.
        RideCloudConsentDialog(onDismiss = { askCloud = false })
    }

    val loaded = TrackStore.loaded
    val tracks = TrackStore.tracks
    val rides = RiderStats.rides
    val totalDistanceM = RiderStats.totalDistanceM
    val loggedIn = ProfileStore.isLoggedIn
    val autoRecord = TrackStore.autoRecord
    val basis = FuelEstimate.basis(ProfileStore.profile)
    // The trailing Unit makes the lambda return Unit instead of the launched Job, so it fits a
    // (String) -> Unit callback. Keying on scope keeps the same instance across recompositions.
    val deleteTrip = remember(scope) { { id: String -> scope.launch { TrackStore.remove(id) }; Unit } }
    val setAutoRecord = remember { { on: Boolean -> TrackStore.autoRecord = on } }

    TripLogContent(
        loaded, tracks, rides, totalDistanceM, basis, loggedIn, autoRecord,
        onBack, onOpen, onRecord, deleteTrip, setAutoRecord, onClear = onClear,
    )
}
