/*
 * Unregisters the given broadcast receiver from the context on disposal; any exception from
 * unregisterReceiver propagates to the caller.
 */
package cn.galnevia.app.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposer(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
