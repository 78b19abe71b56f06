package cn.galnevia.app.ui.discover

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Region
import kotlinx.coroutines.CoroutineScope

/** Province click: select it and show this province's cities. */
internal class RegionPickerProvinceDrill(

    private val province: Region,
    private val provinceState: MutableState<Region?>,
    private val cityState: MutableState<Region?>,
    private val districtsState: MutableState<List<Region>>,
    private val citiesState: MutableState<List<Region>>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        provinceState.value = province
        // Reset city, cities and districts before loading, so nothing from the previously chosen province
        // stays visible under the new one.
        cityState.value = null
        districtsState.value = emptyList()
        citiesState.value = emptyList()
        // The loaded cities come back through the callback, which replaces the list.
        scope.drill(loadingState, errorState, province.id, RegionPickerCitiesUpdate(citiesState))
    }
}
