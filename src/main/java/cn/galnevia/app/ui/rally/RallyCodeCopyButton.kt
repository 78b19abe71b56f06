/*
 * Wraps a secondary-style button labelled "复制" that runs the given onCopy callback, placed by the
 * caller's modifier.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.galnevia.app.ui.common.WildSecondaryButton

internal class RallyCodeCopyButton(private val onCopy: () -> Unit) {
    @Composable operator fun invoke(modifier: Modifier) {
        WildSecondaryButton("复制", onCopy, modifier)
    }
}
