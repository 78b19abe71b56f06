/*
 * Primes the search location context on a false-to-true edge of the collected flag, only while
 * search is shown; the last value lives in a shared ref between emissions.
 */
package cn.galnevia.app.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Primes [SearchLocationContext] when the collected flag turns on while search is shown. */
internal class ShowSearchCollector(
    private val prev: Ref.BooleanRef,
    private val context: Context,
    private val showSearchState: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !prev.element && showSearchState.value) {
            SearchLocationContext.prime(context)
        }
        // Recorded even while search is hidden, so a true that arrived then won't prime later.
        prev.element = value
    }
}
