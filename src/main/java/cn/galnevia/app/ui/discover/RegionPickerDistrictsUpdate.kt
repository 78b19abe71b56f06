/*
 * Callback that replaces the shared districts state with a newly loaded list, dropping the
 * previous one.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Region

internal class RegionPickerDistrictsUpdate(

    private val districtsState: MutableState<List<Region>>,
) : (List<Region>) -> Unit {
    override fun invoke(districts: List<Region>) {
        districtsState.value = districts
    }
}
