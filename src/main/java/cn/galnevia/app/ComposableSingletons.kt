/*
 * Holds one composable lambda that draws a fixed text label, styled by a modifier the caller
 * passes in.
 */
package cn.galnevia.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * The caller's modifier comes first and the 32 dp padding is chained after it, so any effects
     * it carries wrap the padded area.
     */
    internal val lambda1: @Composable (Modifier) -> Unit = { tap ->
        Text(text = "点这一行看公开名片", modifier = tap.padding(32.dp))
    }
}
