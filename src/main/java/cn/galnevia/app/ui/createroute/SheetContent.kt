/*
 * Builds the body of the location-picker sheet. MapSearchContent reports a picked place, which
 * becomes a PlanPoint and is sent to the view model according to the sheet's target. The sheet is
 * then closed and its state reset to None.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.galnevia.app.ui.map.MapSearchContent

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the location-picker sheet: the map search content, wired to write the chosen
 * point back into CreateRouteViewModel for the sheet's target and then close the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun SheetContent(
    point: CreateSheet.Point,
    onNeedLogin: () -> Unit,
    vm: CreateRouteViewModel,
    scope: CoroutineScope,
    sheetState: SheetState,
    sheet: MutableState<CreateSheet>,
): @Composable ColumnScope.() -> Unit = {
    val onPick = remember(point, vm, scope, sheetState) {
            { lon: Double, lat: Double, name: String ->
                val p = PlanPoint(lon, lat, name)
                // FindStart is handled the same way as Start.
                when (point.target) {
                    // Assigning a concrete start point also sets originIsRegion to false.
                    PointTarget.Start, PointTarget.FindStart -> { vm.start = p; vm.originIsRegion = false }
                    // End and waypoint picks go through view-model methods instead of direct
                    // assignment.
                    PointTarget.End -> vm.chooseEnd(p)
                    PointTarget.AddWaypoint -> vm.addWaypoint(p)
                }
                // The view model is updated first; sheet.value is set to None through the callback
                // passed to closeSheet.
                closeSheet(scope, sheetState) { sheet.value = CreateSheet.None }
            }
        }
    MapSearchContent(
        target = point.target.voiceTarget,
        onPick = onPick,
    )
}
