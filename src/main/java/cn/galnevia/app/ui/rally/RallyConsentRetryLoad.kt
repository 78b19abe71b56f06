/*
 * Retries the consent text load by handing the same error, integrity and consent holders to
 * rallyConsentLoad, as the initial load does.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.ui.common.ApiFailure

internal suspend fun rallyConsentRetryLoad(
    loadError: MutableState<ApiFailure?>,
    integrityFailed: MutableState<Boolean>,
    consent: MutableState<RallyConsentText?>,
) {
    rallyConsentLoad(loadError, integrityFailed, consent)
}
