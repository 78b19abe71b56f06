/*
 * Turns a composable header lambda into a lazy list item body that simply calls it.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RideCommentsHeaderItem(
    private val header: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        header()
    }
}
