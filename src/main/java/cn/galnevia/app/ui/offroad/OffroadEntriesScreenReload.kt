/*
 * Reloads entries for a source through loadEntries, writing every state its callback delivers into
 * the shared MutableState.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun reloadOffroadEntries(
    source: OffroadEntriesSource,
    context: Context,
    api: OffroadApi,
    state: MutableState<OffroadEntriesState>,
) {
    loadEntries(source, context, api) { state.value = it }
}
