/*
 * Wraps one trip's TripCard in SwipeToDelete. Both the swipe and the card's delete action only set
 * pendingDelete to this track, so removal is left to whatever watches that state. Tapping the card
 * calls onOpen with the track id.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.FuelBasis
import cn.galnevia.app.data.RecordedTrack

/** 单条行程(侧滑删除 + 卡片) */
internal fun TripSwipeItem(
    pendingDelete: MutableState<RecordedTrack?>,
    fuel: FuelBasis,
    onOpen: (String) -> Unit
): @Composable (RecordedTrack) -> Unit = { t ->
    SwipeToDelete(onDelete = { pendingDelete.value = t }) {
        TripCard(
            t = t, fuel = fuel,
            onOpen = { onOpen(t.id) },
            onDelete = { pendingDelete.value = t }
        )
    }
}
