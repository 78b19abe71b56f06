/*
 * Draws a row that picks the current province itself, labelled with the province's name.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region

/** Whole-province row. */
internal class RegionPickerProvinceRow(

    private val selected: Region?,
    private val onPick: (Region) -> Unit,
    private val provinceState: MutableState<Region?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // provinceState must be non-null here; ids are compared, so an equal-id instance still
        // shows as selected, and the click passes the province read at click time.
        RegionRow(
              text = "全省(" + provinceState.value!!.name + ")",
              selected = selected?.id == provinceState.value!!.id,
              showArrow = true,
              onClick = remember(onPick) { { onPick(provinceState.value!!) } },)
    }
}
