/*
 * Picks the club home body from the state: a prompt to choose a city, an empty-city view, or a
 * lazy list of grouped cards.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ClubCard

@Composable
internal fun BoxScope.ClubHomeRefreshContent(
    state: ClubHomeState,
    onCreate: () -> Unit,
    onOpen: (ClubCard) -> Unit,
    pickingCity: MutableState<Boolean>,
) {
    when {
        // Checked before isEmptyState, so a missing city with no own clubs shows this prompt;
        // tapping it sets pickingCity to true.
        state.city == null && state.mine.isEmpty() -> NoCityState { pickingCity.value = true }
        state.isEmptyState -> EmptyCityState(state, onCreate, onOpen)
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each group emits a header, then its cards; the h: prefix keeps header keys apart
            // from card keys, which start with the group title.
            state.groups.forEach { group ->
                item(key = "h:${group.title}") { ClubGroupHeader(group) }
                items(
                    items = group.items,
                    key = { group.title + it.id },
                ) { card ->
                    ClubCardRow(card = card, onClick = remember(onOpen, card) { { onOpen(card) } })
                }
            }
        }
    }
}
