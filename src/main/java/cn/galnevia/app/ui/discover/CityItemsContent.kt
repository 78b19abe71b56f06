/*
 * Renders the city row at a lazy-list index, marking it selected when its id equals the selected
 * region's id and attaching a click handler built from the shared picker state.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region
import kotlinx.coroutines.CoroutineScope

@Suppress("unchecked_cast")
internal class CityItemsContent(
    private val items: List<Region>,
    private val selected: Region?,
    private val coroutineScope: CoroutineScope,
    private val city: MutableState<Region?>,
    private val districts: MutableState<List<Region>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val r = items[index]
        // The handler is remembered on r and coroutineScope only, and a null selected marks no
        // row.
        RegionRow(r.name, true, selected?.id == r.id, onClick = remember(r, coroutineScope) { RegionPickerCityDrill(r, city, districts, coroutineScope, loading, error) })
    }
}
