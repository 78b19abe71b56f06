/*
 * Shows the region picker at the current picker selection; a pick sets the region on the view
 * model and hides the sheet.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RegionSheetContent(
    vm: DiscoverViewModel,
    scope: CoroutineScope,
    sheetState: SheetState,
    state: State<DiscoverState>,
    showRegionSheet: MutableState<Boolean>,
) {
    val pickerSelection = state.value.query.pickerSelection
    // The visibility flag is cleared in invokeOnCompletion, so it drops only after hiding ends,
    // whether it finished or was cancelled.
    RegionPickerContent(
        region = pickerSelection,
        onPick = { region ->
            vm.setRegion(region)
            scope.launch { sheetState.hide() }
                .invokeOnCompletion { showRegionSheet.value = false }
        },
    )
}
