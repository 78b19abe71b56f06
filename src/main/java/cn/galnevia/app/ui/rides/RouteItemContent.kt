/*
 * Renders a single route entry by index, so the index must lie within items: it builds a
 * distance-and-region caption, marks the row picked when its id equals the shared picked state,
 * and passes these with the gapKm result to Row_.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RouteSummary

// One row of the route list in the link sheet; tapping it marks the route as picked.
internal class RouteItemContent(private val items: List<RouteSummary>, private val meetLat: Double?, private val meetLon: Double?, private val picked: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val route = items.get(index)
        val title = route.title
        val meta = "${Fmt.km(route.distanceM)} · ${route.regionName}"
        val isPicked = picked.value == route.id
        val gap = gapKm(meetLat, meetLon, route)
        // Remembered per route so each recomposition reuses the same click lambda, which writes
        // into the picked state that every row compares against.
        val onPick = remember(route) { { picked.value = route.id } }
        Row_(title, meta, isPicked, gap, onClick = onPick)
    }
}
