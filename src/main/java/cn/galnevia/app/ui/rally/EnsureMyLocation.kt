/*
 * Runs one location fix and always clears locating; locateTick advances only if locateOnce returns
 * without throwing.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import cn.galnevia.app.data.LastFix

/** 一次性定位一次;结束后清掉 locating,成功时推进 locateTick。 */
internal suspend fun RallyViewModel.ensureMyLocation(ctx: Context) {
    try {
        LastFix.locateOnce(ctx)
    } finally {
        locating = false
    }
    locateTick++
}
