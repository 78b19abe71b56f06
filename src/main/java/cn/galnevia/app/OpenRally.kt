/*
 * Resets the ride, ride-detail and club deep links and sets rally riding to false.
 */
package cn.galnevia.app

import androidx.compose.runtime.MutableState

private suspend fun openRally(
    onRallyOpened: () -> Unit,
    rideDeepLink: MutableState<String?>,
    rideDetailDeepLink: MutableState<String?>,
    clubDeepLink: MutableState<String?>,
    rallyRiding: MutableState<Boolean>,
) {
    rideDeepLink.value = null
    rideDetailDeepLink.value = null
    clubDeepLink.value = null
    rallyRiding.value = false
    // The callback runs only after all four states are reset.
    onRallyOpened()
}
