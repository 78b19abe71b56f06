/*
 * Starts the discover view model, suspending until its start call returns.
 */
package cn.galnevia.app.ui.discover

import android.content.Context

internal suspend fun loadDiscoverAction(
    vm: DiscoverViewModel,
    ctx: Context,
) {
    vm.start(ctx)
}
