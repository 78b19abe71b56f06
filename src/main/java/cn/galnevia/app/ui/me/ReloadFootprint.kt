/*
 * Runs loadFootprint directly without changing any refreshing flag, so only the footprint, loading
 * and error states passed in are updated.
 */
package cn.galnevia.app.ui.me

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Footprint
import cn.galnevia.app.ui.common.ApiFailure

internal suspend fun reloadFootprint(
    fp: MutableState<Footprint?>,
    loading: MutableState<Boolean>,
    error: MutableState<ApiFailure?>,
    ctx: Context,
) { loadFootprint(fp, loading, error, ctx) }
