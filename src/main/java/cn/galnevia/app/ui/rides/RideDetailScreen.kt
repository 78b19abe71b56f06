/*
 * Shows one ride invite: it loads the ride by id, then loads the linked route's details, and hands
 * both to RallyScreen along with the ride actions. Until a ride is available, it shows a header
 * with a spinner, a "gone" notice or a retryable error. The ride is kept in saveable state, while
 * the lookup status and the route detail are plain remembered state keyed on rideId. The shared
 * refresh function is used by the initial load, the retry button, action callbacks and the rally
 * screen.
 */
package cn.galnevia.app.ui.rides

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyPrefill
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.EmptyStateContent
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.rally.RallyScreen
import cn.galnevia.app.ui.rally.RidePageContext
import cn.galnevia.app.ui.theme.AppColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shown both as the toast when an open ride vanishes and as the empty-state title when the first
 * load gets a 404.
 */
const val RIDE_GONE_TEXT = "这次约伴不在了,可能已被发起人删除"

@Composable
fun RidePageHost(
    rideId: String,
    rideTitle: String,
    prefill: RallyPrefill = RallyPrefill(),
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenOther: (String, String, RallyPrefill) -> Unit,
    onRidingModeChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val back by rememberUpdatedState(onBack)
    // Computed once per rideId and used as the ride's initial value; when it is non-null, the
    // detail renders at once and refresh only updates it.
    val seed = remember(rideId) { RidePageSeed.take(rideId) }
    // Restored through rideInviteSaver after recreation, unlike lookup and route, which start over
    // as Loading and null.
    val ride = rememberSaveable(rideId, stateSaver = rideInviteSaver) { mutableStateOf(seed) }
    val lookup = remember(rideId) { mutableStateOf<RideLookup>(RideLookup.Loading) }
    val route = remember(rideId) { mutableStateOf<RouteDetail?>(null) }

    // A 404 leaves the page if a ride was already shown; otherwise the lookup state reports the failure.
    suspend fun refresh() {
        // Captured before the request, because a successful call overwrites ride and the error
        // branch must know what was on screen before.
        val hadRide = ride.value != null
        try {
            // The lookup state is not reset here; it is only read while ride is null, so a loaded
            // ride hides it.
            ride.value = Api.service.ride(rideId)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from leaving the composition or a new rideId, is not
            // reported as a load failure.
            throw e
        } catch (e: Exception) {
            val failure = apiFailure(e, "打不开这条约伴,稍后再试")
            when {
                failure.status == 404 && hadRide -> {
                    Toast.makeText(context, RIDE_GONE_TEXT, Toast.LENGTH_LONG).show()
                    back()
                }
                failure.status == 404 -> lookup.value = RideLookup.Gone
                // A non-404 failure while a ride is shown changes nothing, so the last loaded ride
                // stays visible.
                !hadRide -> lookup.value = RideLookup.Failed(failure)
            }
        }
    }

    LaunchedEffect(rideId) { refresh() }

    // An empty routeId counts as no route, so the effect below clears the detail instead of
    // requesting it.
    val routeId = ride.value?.routeId?.takeIf { it.isNotEmpty() }
    LaunchedEffect(routeId) {
        if (routeId == null) {
            route.value = null
            return@LaunchedEffect
        }
        // Skips the request when the held detail already matches this id.
        if (route.value?.id == routeId) return@LaunchedEffect
        route.value = try {
            Api.service.routeDetail(routeId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed route load leaves the route fields null, and the ride still shows without
            // them.
            null
        }
    }

    // Interest updates are applied locally, and only if they refer to the ride on screen; other
    // changes refetch it, while deleting or blocking leaves the page.
    val actions = rememberRideActions(
        onNeedLogin = onNeedLogin,
        events = RideActionEvents(
            onInterest = { inviteId, seats, joined ->
                ride.value?.takeIf { it.id == inviteId }?.let { current ->
                    ride.value = current.copy(
                        interestedCount = seats,
                        myInterested = joined,
                    )
                }
            },
            onChanged = { scope.launch { refresh() } },
            onDeleted = { back() },
            onBlocked = { back() },
        ),
    )

    Box(Modifier.fillMaxSize()) {
        val current = ride.value
        if (current == null) {
            Column(Modifier.fillMaxSize().background(AppColors.bg)) {
                ScreenHeader(title = rideTitle.ifBlank { "约伴" }, onBack = onBack)
                when (val state = lookup.value) {
                    RideLookup.Loading -> Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = AppColors.brand) }
                    RideLookup.Gone -> Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyStateContent(art = WtEmptyArt.MESSAGE, title = RIDE_GONE_TEXT)
                    }
                    is RideLookup.Failed -> ErrorState(
                        failure = state.failure,
                        retryable = true,
                        onRetry = {
                            lookup.value = RideLookup.Loading
                            scope.launch { refresh() }
                        },
                    )
                }
            }
        } else {
            // Uses the server title when it is non-blank and otherwise falls back to the title
            // passed in.
            val rideTitle = current.title.ifBlank { rideTitle }
            val rideActions = actions.actionsFor(current)
            val detail = route.value
            RallyScreen(
                rallyId = rideId,
                rallyTitle = rideTitle,
                prefill = prefill,
                onBack = onBack,
                onNeedLogin = onNeedLogin,
                onOpenOther = onOpenOther,
                onRidingModeChanged = onRidingModeChanged,
                rideContext = RidePageContext(
                    ride = current,
                    actions = rideActions,
                    routeKm = detail?.let { it.distanceM / 1000.0 },
                    routeDurationS = detail?.durationS,
                    routePolyline = detail?.segments
                        ?.map { it.polyline }
                        ?.filter { it.isNotEmpty() }
                        ?.joinToString(";")
                        ?.takeIf { it.isNotEmpty() },
                    invitePending = current.interestInvitePending,
                    inviteSent = current.interestInviteSent,
                    onCommentsChanged = { scope.launch { refresh() } },
                    reloadRide = { refresh() },
                ),
            )
        }
        // Placed outside the if, so it stays composed in both branches and is drawn above
        // whichever content is showing.
        RideActionsHost(actions)
    }
}
