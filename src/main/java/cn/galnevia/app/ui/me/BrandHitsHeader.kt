/*
 * Shows a grid group header with a fixed title and the number of brand hits as its count.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.CatalogBrand

internal class BrandHitsHeader(
    private val hits: List<CatalogBrand>,
) {

    @Composable
    fun LazyGridItemScope.invoke() {
        GroupHeader("品牌", count = hits.size)
    }

}
