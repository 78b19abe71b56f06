/*
 * Represents a detail load as one of three states: still loading, a loaded route detail, or an API
 * failure.
 */
package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.ApiFailure

/** Detail load state. */
internal sealed interface DetailUi {
    data object Loading : DetailUi
    data class Ok(val detail: RouteDetail) : DetailUi
    data class Err(val failure: ApiFailure) : DetailUi
}
