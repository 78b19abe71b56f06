/*
 * Handles choosing a city: records it as the current city, then passes its id to drill with a
 * callback that stores the loaded districts.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Region
import kotlinx.coroutines.CoroutineScope

internal class RegionPickerCityDrill(

    private val city: Region,
    private val cityState: MutableState<Region?>,
    private val districtsState: MutableState<List<Region>>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before drill is called, so the current city is already known while its districts
        // load.
        cityState.value = city
        scope.drill(loadingState, errorState, city.id, RegionPickerDistrictsUpdate(districtsState))
    }
}
