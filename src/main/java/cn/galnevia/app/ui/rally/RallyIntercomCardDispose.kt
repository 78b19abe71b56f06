package cn.galnevia.app.ui.rally

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.rally.intercom.IntercomProvider

/**
 * Stops a running echo test when the card leaves composition. Uses peek so no intercom gets created here.
 */
class RallyIntercomCardDispose : DisposableEffectResult {
    override fun dispose() {
        // When no intercom exists, there is nothing to stop.
        IntercomProvider.peek()?.stopEchoTest()
    }
}
