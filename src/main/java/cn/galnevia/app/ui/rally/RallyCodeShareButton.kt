/*
 * Wraps a primary-style button labelled "分享" that runs the given onShare callback, placed by the
 * caller's modifier.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.galnevia.app.ui.common.WildPrimaryButton

internal class RallyCodeShareButton(private val onShare: () -> Unit) {
    @Composable operator fun invoke(modifier: Modifier) {
        WildPrimaryButton("分享", onShare, modifier)
    }
}
