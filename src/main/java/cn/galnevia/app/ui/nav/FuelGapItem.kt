/*
 * Draws one fuel gap as a warning line showing that gap's text.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.galnevia.app.data.AlongGap

internal class FuelGapItem(
    private val items: List<AlongGap>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // FuelList sets the row count to the gap list size, so this index stays in range.
        val gap = items[i]
        WarnLine(gap.text)
    }
}
