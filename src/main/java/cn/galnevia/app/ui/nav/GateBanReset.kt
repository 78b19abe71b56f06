/*
 * Effect result whose disposal clears the session gate's debug ban flag.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.data.SessionGate

class GateBanReset : DisposableEffectResult {
    override fun dispose() { SessionGate.debugSetBanned(false) }
}
