package cn.galnevia.app.ui.rally

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RallyConsentText
import cn.galnevia.app.ui.common.ApiFailure

// Initial and retry loads of the consent text; both run the same load.

internal suspend fun rallyConsentInitialLoad(
    loadError: MutableState<ApiFailure?>,
    integrityFailed: MutableState<Boolean>,
    consent: MutableState<RallyConsentText?>,
) {
    // Delegates to the shared load, so first and retry attempts write the same three states.
    rallyConsentLoad(loadError, integrityFailed, consent)
}
