/*
 * Callback that writes a loaded city list into the shared Compose state, replacing the previous
 * list.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Region

/** Stores the loaded cities. */
internal class RegionPickerCitiesUpdate(

    private val citiesState: MutableState<List<Region>>,
) : (List<Region>) -> Unit {
    override fun invoke(cities: List<Region>) {
        citiesState.value = cities
    }
}
