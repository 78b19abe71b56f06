/*
 * Renders the district row at a lazy-list index, marking it selected when its id equals the
 * selected region's id and attaching a click handler built from onPick and that district.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region

@Suppress("unchecked_cast")
internal class DistrictItemsContent(
    private val items: List<Region>,
    private val selected: Region?,
    private val onPick: (Region) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val r = items[index]
        // The handler is rebuilt only when onPick or r changes.
        RegionRow(r.name, false, selected?.id == r.id, onClick = remember(onPick, r) { RegionPickerDistrictPick(onPick, r) })
    }
}
