/*
 * Retries delivery of the queued share-off for the current ride and refreshes the screen on
 * success. The flush runs non-cancellably. A false result plays an error haptic and leaves the
 * states untouched, while true reloads them through loadLocationSharing. busy is cleared
 * afterwards either way.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.MyRallySharing
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.Haptics
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun locationSharingStopSharing(
    sharingValue: MyRallySharing?,
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
    busy: MutableState<Boolean>,
) {
    // The flush must complete even if the calling scope is cancelled.
    val ok = withContext(NonCancellable) {
        // A null sharing value passes a null ride id into the flush.
        RallyShareOffOutbox.flush(sharingValue?.rideId)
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
    busy.value = false
}
