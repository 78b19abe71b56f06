/*
 * Draws item index as a SuggestionRow with false as its second argument; the click action is
 * remembered per onPick and suggestion, so it is rebuilt only when either changes.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PoiResultItem(private val items: List<PoiSuggestion>, private val onPick: (Double, Double, String) -> Unit) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        val onClick = remember(onPick, s) { SuggestionPickAction(onPick, s) }
        SuggestionRow(s, false, onClick)
    }
}
