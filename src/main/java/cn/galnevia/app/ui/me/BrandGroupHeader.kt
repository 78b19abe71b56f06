/*
 * Shows a grid group header with the given title and the size of the brand list as its count.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.CatalogBrand

internal class BrandGroupHeader(
    private val title: String,
    private val list: List<CatalogBrand>,
) {

    @Composable
    fun LazyGridItemScope.invoke() {
        GroupHeader(title, count = list.size)
    }

}
