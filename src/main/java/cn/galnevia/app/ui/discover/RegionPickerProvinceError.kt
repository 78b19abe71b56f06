/*
 * Renders the error row for a failed city load; its retry button repeats the drill for the current
 * province and stores the results in the cities state.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region
import kotlinx.coroutines.CoroutineScope

/** Error row with a retry button. */
internal class RegionPickerProvinceError(

    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val provinceState: MutableState<Region?>,
    private val citiesState: MutableState<List<Region>>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // errorState and provinceState must be non-null here; the lambda, remembered per scope,
        // reads provinceState when clicked.
        ErrorRow(msg = errorState.value!!, onRetry = remember(scope) { { scope.drill(loadingState, errorState, provinceState.value!!.id, RegionPickerCitiesUpdate(citiesState)) } })
    }
}
