/*
 * Compose disposal hook that cancels the follow issuer when the effect leaves composition.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.DisposableEffectResult

/** 离页时撤销跟随。 */
internal class FollowCanceller(
    private val followIssuer: FollowIssuer,
) : DisposableEffectResult {

    override fun dispose() {
        followIssuer.cancel()
    }
}
