/*
 * Draws one brand from the list as a tappable grid cell.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.CatalogBrand

internal class BrandCellItem(
    private val list: List<CatalogBrand>,
    private val selected: CatalogBrand?,
    private val onPick: (CatalogBrand) -> Unit,
) {

    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        BrandCell(
            brand = list[index],
            selected = selected?.key == list[index].key,
            onClick = { onPick(list[index]) },
        )
    }
}
