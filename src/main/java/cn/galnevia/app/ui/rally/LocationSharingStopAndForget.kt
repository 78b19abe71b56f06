/*
 * Stops location sharing for the current ride, then refreshes the screen. Inside a non-cancellable
 * block it stops the ride's foreground service, queues a share-off entry tagged with the account
 * id, plays a warning haptic and flushes that ride's outbox. The flush result then picks between
 * an error haptic and a reload through loadLocationSharing, and busy is cleared on both paths.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.MyRallySharing
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.Haptics
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun locationSharingStopAndForget(
    sharingValue: MyRallySharing,
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
    busy: MutableState<Boolean>,
) {
    // Stopping and queueing the share-off must complete even if the calling scope is cancelled.
    val ok = withContext(NonCancellable) {
        // Throws if the sharing record has no ride id, before the service is stopped or anything
        // is queued.
        val rideId = sharingValue.rideId!!
        RallyForegroundService.stop(rideId)
        RallyShareOffOutbox.enqueue(rideId, ProfileStore.accountId)
        Haptics.warning()
        RallyShareOffOutbox.flush(rideId)
    }
    if (!ok) {
        Haptics.error()
    } else {
        loadLocationSharing(
            cannedLoadFails = cannedLoadFails,
            useCanned = useCanned,
            loadedOnce = loadedOnce,
            failed = failed,
            needLogin = needLogin,
            loading = loading,
            sharing = sharing,
        )
    }
    // Runs after either branch, so it is skipped only if an exception escapes the steps above.
    busy.value = false
}
