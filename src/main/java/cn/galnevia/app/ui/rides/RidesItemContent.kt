/*
 * Draws the ride at a lazy-list index by passing it to the given card composable; the index must
 * be within items.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.RideInvite

internal class RidesItemContent(
    private val items: List<RideInvite>,
    private val rideCard: @Composable (RideInvite) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val ride = items[index]
        rideCard(ride)
    }
}
