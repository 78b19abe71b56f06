/*
 * Suspending wrapper that delegates straight to ClubHomeState.load with ctx.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

internal suspend fun loadClubHomeThird(state: ClubHomeState, ctx: Context) {
    state.load(ctx)
}
