/*
 * Runs loadFootprint between setting and clearing a refreshing flag, which is kept apart from the
 * loading state that loadFootprint itself receives.
 */
package cn.galnevia.app.ui.me

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Footprint
import cn.galnevia.app.ui.common.ApiFailure

internal suspend fun refreshFootprint(
    refreshing: MutableState<Boolean>,
    fp: MutableState<Footprint?>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
    ctx: Context,
) {
    // Set before the suspending load, so the flag stays true for the whole call.
    refreshing.value = true
    loadFootprint(fp, loading, error, ctx)
    refreshing.value = false
}
