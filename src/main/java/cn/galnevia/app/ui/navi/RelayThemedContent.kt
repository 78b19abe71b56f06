/*
 * Each invoke builds a new RelaySwitchingContent and calls it inside GalneViaTheme, so the
 * switching screen picks up the app theme.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.Composable

import cn.galnevia.app.ui.theme.GalneViaTheme

/** 接力切换遮罩内容：主题包 [GalneViaTheme] + [RelaySwitchingScreen]。 */
internal class RelayThemedContent(private val where: String) : @Composable () -> Unit {
    @Composable override fun invoke() {
        GalneViaTheme { RelaySwitchingContent(where)() }
    }
}
