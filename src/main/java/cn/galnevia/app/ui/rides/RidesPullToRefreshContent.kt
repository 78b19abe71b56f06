/*
 * Chooses what the rides screen's pull-to-refresh box shows from shared state: a spinner while
 * loading, an error view when a load failed and no rides are held, an empty view, or the list of
 * ride cards. Retry launches loadRides on the caller's scope with the same items, loading and
 * error states this function reads, so the result shows on recomposition. The caller supplies how
 * each card is drawn through rideCard.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.RidesPullToRefreshContent(
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
    items: MutableState<List<RideInvite>>,
    clubs: ClubHomeState,
    clubsOn: Boolean,
    clubTab: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    rideCard: @Composable (RideInvite) -> Unit,
) {
    // Branch order matters: loading wins even when rides exist, so a reload hides the list, while
    // an error with rides already held falls through to the list and leaves those rides visible.
    when {
        loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AppColors.brand)
        }
        // The null check in the condition is what lets this branch unwrap the failure.
        error.value != null && items.value.isEmpty() -> ErrorState(error.value!!, true, onRetry = {
            scope.launch { loadRides(context, items, loading, error) }
        })
        // Only reached when not loading and no error is set, because an error with an empty list
        // was taken by the branch above.
        items.value.isEmpty() -> BoxWithConstraints(Modifier.fillMaxSize()) {
            RidesEmptyContent(
                clubs = clubs, clubsOn = clubsOn, clubTab = clubTab,
            )
        }
        else -> LazyColumn(
            Modifier.fillMaxHeight().wtMaxContentWidth(640.dp),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Ride ids are the item keys, so they must be unique and must not equal the footer's
            // fixed key, which Compose would reject at runtime.
            items(items.value, key = { it.id }) { ride ->
                rideCard(ride)
            }
            // The note is appended after the last card, so it appears only when at least one ride
            // is listed.
            item(key = "compliance-note") {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Ridegrove is free to browse, events and offers. It is NOT required to RSVP to a " +
                        "ride event. RSVPs are free community signals. The organizer communicates privately.",
                    color = AppColors.textMuted, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                )
            }
        }
    }
}
