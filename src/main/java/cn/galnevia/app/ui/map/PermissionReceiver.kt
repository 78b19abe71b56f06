/*
 * On any broadcast, re-reads permissions and hands the snapshot to the resolver.
 */
package cn.galnevia.app.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 权限广播监听：收到即回读授权快照，交给 resolver。 */
internal class PermissionReceiver(
    private val startFix: StartFixResolver,
    private val context: Context,
) : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Uses the stored context rather than c, and the intent is ignored.
        startFix.updatePermissions(PermSnapshot.read(context))
    }
}
