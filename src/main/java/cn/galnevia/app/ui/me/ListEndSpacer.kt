/*
 * Adds a fixed 8dp spacer as an item in a lazy list, leaving a small blank gap where it is placed.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ListEndSpacer {
    @Composable
    @JvmStatic
    fun invoke(
        itemScope: LazyItemScope
    ) {
        // size sets both width and height to 8dp.
        Spacer(Modifier.size(8.dp))
    }
}
