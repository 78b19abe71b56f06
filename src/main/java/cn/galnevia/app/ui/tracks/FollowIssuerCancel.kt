/*
 * Disposal hook that calls cancel on the given FollowIssuer when its Compose effect is disposed.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.DisposableEffectResult
import cn.galnevia.app.ui.map.FollowIssuer

/** [FollowIssuer] 取消（dispose 时 cancel）。 */
internal class FollowIssuerCancel(
    private val compassIssuer: FollowIssuer,
) : DisposableEffectResult {
    override fun dispose() = compassIssuer.cancel()
}
