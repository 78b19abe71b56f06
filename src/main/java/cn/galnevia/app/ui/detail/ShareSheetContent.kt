/*
 * Supplies the share sheet's column body, showing RouteShareContent for one route detail with a
 * close action that sets showShare to false.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.share.RouteShareContent

internal class ShareSheetContent(
    private val detail: RouteDetail,
    private val showShare: MutableState<Boolean>,
) : (@Composable (ColumnScope) -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Remembered per showShare holder so recompositions keep passing the same callback.
        val onClose = remember(showShare) { { -> showShare.value = false } }
        RouteShareContent(detail, onClose = onClose)
    }
}
