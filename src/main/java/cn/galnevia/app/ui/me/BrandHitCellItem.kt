/*
 * Draws one brand from the hits list as a tappable grid cell.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.CatalogBrand

internal class BrandHitCellItem(
    private val hits: List<CatalogBrand>,
    private val selected: CatalogBrand?,
    private val onPick: (CatalogBrand) -> Unit,
) {

    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        BrandCell(
            brand = hits[index],
            selected = selected?.key == hits[index].key,
            onClick = { onPick(hits[index]) },
        )
    }

}
