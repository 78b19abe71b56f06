/*
 * Unregisters the permission receiver on disposal and swallows any failure, so disposal still
 * completes if the receiver was already unregistered.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 注销权限广播；注销时的异常一律忽略。 */
internal class ReceiverUnregister(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val rx: PermissionReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        runCatching { context.unregisterReceiver(rx) }
    }
}
