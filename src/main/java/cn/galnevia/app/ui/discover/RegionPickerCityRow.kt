/*
 * Draws a row that picks the current city itself, labelled with the city's name.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.Region

/** Whole-city row. */
internal class RegionPickerCityRow(

    private val selected: Region?,
    private val onPick: (Region) -> Unit,
    private val cityState: MutableState<Region?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // cityState must be non-null here; selection is matched by id, not instance, and the click
        // hands onPick the city read at click time rather than at composition.
        RegionRow(
              text = "全市(" + cityState.value!!.name + ")",
              selected = selected?.id == cityState.value!!.id,
              showArrow = true,
              onClick = remember(onPick) { { onPick(cityState.value!!) } },)
    }
}
