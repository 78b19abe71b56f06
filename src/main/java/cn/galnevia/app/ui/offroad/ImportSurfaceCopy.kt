package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.RouteSurface

/**
 * The import-preview surface judgment — a one-line glance at the pending
 * import.
 *
 *  - Paved-dominant imports get a headline sentence plus, when material, a
 *    single percent line
 *  - Everything else gets the off-road headline alone
 */
object ImportSurfaceCopy {

    /** At or above this unpaved share the percent line is shown under the
     *  paved headline; below it the headline stands alone. */
    const val MIN_SHOWN_PCT = 5

    const val CHECKING = "正在检查路面…"
    const val RETRY = "重试"
    const val FAILED = "暂时检查不了路面"
    const val NEED_LOGIN = "登录后检查路面"
    /** The call to action after the surface verdict. */
    const val REPLICATE = "一键复刻 · 照着这骑"

    const val BRIEF_TITLE = "简介"

    /** Shown after the route has been saved. */
    const val SAVED_TO_MY_ROUTES = "已保存到「我的路线」"

    /**
     * The two surface lines for a verdict: the headline and the percent line
     * (only for paved routes, null when the share is below the threshold). Any
     * surface other than paved counts as off-road.
     */
    fun line(
        surface: String,
        unpavedPct: Int,
    ): Pair<String, String?> {
        // Only RouteSurface.Paved.api earns the paved headline, so an empty or unrecognised
        // surface string falls to the off-road one.
        val headline =
            if (surface == RouteSurface.Paved.api) {
                "铺装为主"
            } else {
                "越野为主"
            }
        // Needs both a paved verdict and unpavedPct of at least MIN_SHOWN_PCT: 5 yields the line,
        // 4 yields null. An off-road surface never gets a percent line, whatever its share.
        val percent =
            if (surface == RouteSurface.Paved.api && unpavedPct >= MIN_SHOWN_PCT) "约 $unpavedPct% 的路段不在公路上" else null
        return headline to percent
    }
}
