package cn.galnevia.app.ui.rides

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.RouteSummary

/** favorites list item — picks the route by its id. */
class PickRouteSummary(
    private val summary: RouteSummary,
    private val picked: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Favorites are stored by bare id. Local routes use the "local:" prefix.
        picked.value = summary.id
    }
}
