/*
 * Fixed priority ranks for the status banners, from 0 to 8; several banners share a rank, such as
 * NO_NOTIFY and COARSE at 7.
 */
package cn.galnevia.app.ui.rally

/** Priority ranks for the status banners. */
internal object BannerRank {
    const val NOT_SHARING = 8
    const val NO_NOTIFY = 7
    const val COARSE = 7
    const val NOPERM = 6
    const val NOFIX = 6
    const val DEGRADED = 5
    const val STOP_PENDING = 3
    const val INTERRUPTED = 3
    const val DETACHED = 2
    const val END_MOVED = 2
    const val SPLIT = 2
    const val TRANSFER = 2
    const val TOAST = 1
    const val DISABLED = 3
    const val CONSENT = 3
    const val NEED_LOGIN = 3
    const val HELP = 0
}
