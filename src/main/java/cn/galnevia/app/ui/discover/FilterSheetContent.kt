/*
 * Fills the filter bottom sheet from the filters already applied, with totals and per-set previews
 * from the view model. On apply it closes the sheet first, then passes the chosen filters to the
 * view model, unless near sort is chosen without location permission.
 */
package cn.galnevia.app.ui.discover

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.galnevia.app.ui.map.LocPermPolicy
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.map.locPermBlocked

@Composable
internal fun ColumnScope.FilterSheetContent(
    vm: DiscoverViewModel,
    closeFilter: () -> Unit,
    context: Context,
    state: State<DiscoverState>,
    showLocRationale: MutableState<Boolean>,
    showLocSettings: MutableState<Boolean>,
) {
    val filters = state.value.query.filters
    DiscoverFilterSheet(
        applied = filters,
        knownTotal = vm.getTrustworthyTotal(),
        count = { set -> vm.previewTotal(set) },
        onApply = { f ->
            closeFilter()
            if (f.sort == cn.galnevia.app.ui.discover.RouteSort.near && !hasLocationPermission(context)) {
                // Without location permission, near sort is not applied: the sort already in state
                // is kept, or becomes hot if that was near too, while the other chosen filters
                // still apply.
                val sort = state.value.query.filters.sort
                vm.applyFilters(
                    f.copy(
                        sort = if (sort == cn.galnevia.app.ui.discover.RouteSort.near)
                            cn.galnevia.app.ui.discover.RouteSort.hot else sort,
                    ),
                )
                // Either the rationale dialog or the settings dialog is then raised, as
                // LocPermPolicy.onNearTap decides from locPermBlocked(context).
                when (LocPermPolicy.onNearTap(locPermBlocked(context))) {
                    LocPermPolicy.Tap.RATIONALE -> showLocRationale.value = true
                    LocPermPolicy.Tap.SETTINGS -> showLocSettings.value = true
                }
            } else {
                vm.applyFilters(f)
            }
        },
        onClose = closeFilter,
    )
}
