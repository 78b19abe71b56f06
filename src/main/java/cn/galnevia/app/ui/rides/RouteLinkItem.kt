/*
 * Renders one saved-route row at a list index, deriving its title, subtitle, selection, distance
 * gap and error note, and picks the route on click.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.SavedRoute

/** Row for a locally saved route in the route list. */
class RouteLinkItem(
    private val items: List<*>,
    private val meetLat: Double?,
    private val meetLon: Double?,
    private val picked: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless the item at this index is a SavedRoute.
        val it = items[index] as SavedRoute
        val title = it.title
        val sub = it.startName + " → " + it.endName + (if (it.roadSummary.isNotEmpty()) " · " + it.roadSummary else "")
        // Local routes share the picked state through a "local:" prefix, so id 7 is stored as
        // "local:7".
        val selected = picked.value == "local:" + it.id
        val gap = gapKm(meetLat, meetLon, it)
        val err = if (!it.convertible) "这条是旧版保存的,没记起点 —— 重新造一次就能用" else null
        Row_(
            title, sub, selected,
            gap,
            err,
            { picked.value = "local:" + it.id }
        )
    }
}
