/*
 * Renders all model hits as rows inside one card that fills a single grid item; tapping a row
 * passes its hit to the pick callback.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ModelHit
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

internal class ModelHitItem(
    private val modelHits: List<ModelHit>,
    private val onPickModel: (ModelHit) -> Unit,
) {

    @Composable
    fun LazyGridItemScope.invoke() {
        WtCard {
            // Each row's lambda captures its own hit; an empty list leaves the card with no rows.
            modelHits.forEachIndexed { i, hit ->
                ModelHitRow(hit = hit, onClick = { onPickModel(hit) })

                // Thin divider between rows, none after the last one
                if (i < modelHits.lastIndex) {
                    // With three hits, lastIndex is 2, so dividers follow rows 0 and 1 only.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(AppColors.line.copy(alpha = 0.7f))
                    )
                }
            }
        }
    }

}
