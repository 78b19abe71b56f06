/*
 * Renders the error row for a failed district load, whose retry button repeats the drill for the
 * current city.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region
import kotlinx.coroutines.CoroutineScope

internal class RegionPickerCityError(

    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val cityState: MutableState<Region?>,
    private val districtsState: MutableState<List<Region>>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // errorState and cityState must be non-null when this is composed, or !! throws; the
        // remembered lambda reads cityState when clicked, so retry uses the city current at that
        // moment.
        ErrorRow(msg = errorState.value!!, onRetry = remember(scope) { { scope.drill(loadingState, errorState, cityState.value!!.id, RegionPickerDistrictsUpdate(districtsState)) } })
    }
}
