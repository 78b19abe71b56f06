/*
 * Shows a grid group header with a fixed title and the number of model hits as its count.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.ModelHit

internal class ModelGroupHeader(
    private val modelHits: List<ModelHit>
) {

    @Composable
    fun LazyGridItemScope.invoke() {
        GroupHeader("车型", count = modelHits.size)
    }


}
