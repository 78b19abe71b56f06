/*
 * Stops location sharing for the ride on the device first, then queues a share-off for the account
 * and tries to deliver it.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.Haptics

// Vollständige Stopp-Sequenz eines Nutzer-Stopps.
suspend fun stopSharing(viewModel: RallyViewModel) {
    val rideId = viewModel.rideId
    RallyForegroundService.stop(rideId)
    viewModel.scrubCoords()
    RallyShareOffOutbox.enqueue(rideId, ProfileStore.accountId)
    Haptics.warning()
    // Error haptics mark a failed flush; only a successful one triggers poll(true).
    val flushed = RallyShareOffOutbox.flush(rideId)
    if (!flushed) Haptics.error()
    else viewModel.poll(true)
}
