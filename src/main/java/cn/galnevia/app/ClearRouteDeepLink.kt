/*
 * Discards any pending route deep link by nulling its shared state.
 */
package cn.galnevia.app

import androidx.compose.runtime.MutableState

private suspend fun clearRouteDeepLink(routeDeepLink: MutableState<String?>) {
    routeDeepLink.value = null
}
