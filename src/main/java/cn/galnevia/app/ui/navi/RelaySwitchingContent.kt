/*
 * Wraps RelaySwitchingScreen as a composable function object that carries where.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.Composable

internal class RelaySwitchingContent(private val where: String) : @Composable () -> Unit {
    @Composable override fun invoke() {
        RelaySwitchingScreen(where)
    }
}
