/*
 * Delegates the first load of the location-sharing screen to loadLocationSharing, forwarding the
 * canned-data flags and every Compose state unchanged.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.MyRallySharing
import cn.galnevia.app.ui.common.ApiFailure

/**
 * The expression body returns whatever loadLocationSharing returns.
 */
internal suspend fun locationSharingInitialLoad(
    cannedLoadFails: Boolean,
    useCanned: Boolean,
    loadedOnce: MutableState<Boolean>,
    failed: MutableState<ApiFailure?>,
    needLogin: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sharing: MutableState<MyRallySharing?>,
) = loadLocationSharing(
    cannedLoadFails = cannedLoadFails,
    useCanned = useCanned,
    loadedOnce = loadedOnce,
    failed = failed,
    needLogin = needLogin,
    loading = loading,
    sharing = sharing,
)
