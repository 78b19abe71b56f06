/*
 * Sets the refreshing flag around the shared invite load, so a refresh indicator stays visible for
 * the whole suspending call.
 */
package cn.galnevia.app.ui.rides

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.ApiFailure

suspend fun refreshInvites(
    refreshing: MutableState<Boolean>,
    ctx: Context,
    items: MutableState<List<RideInvite>>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
) {
    refreshing.value = true
    loadInvites(ctx, items, loading, error)
    // Cleared only after loadInvites returns.
    refreshing.value = false
}
