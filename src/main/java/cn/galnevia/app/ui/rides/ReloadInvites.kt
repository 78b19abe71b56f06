/*
 * Reloads invites by passing the same states straight to loadInvites, leaving any refreshing flag
 * untouched, unlike refreshInvites.
 */
package cn.galnevia.app.ui.rides

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.ApiFailure

suspend fun reloadInvites(
    ctx: Context,
    items: MutableState<List<RideInvite>>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
) {
    loadInvites(ctx, items, loading, error)
}
