/*
 * Holds a shared DisposableEffectResult whose dispose does nothing, so there is nothing to
 * release.
 */
package cn.galnevia.app

import androidx.compose.runtime.DisposableEffectResult

private val EmptyDisposable: DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() = Unit
}
