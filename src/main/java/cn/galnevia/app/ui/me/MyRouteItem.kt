package cn.galnevia.app.ui.me

import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.ui.offroad.OffroadImportSummary

/** A merged row in the riding-routes list: app-tracked saved routes and off-road imports. */
sealed interface MyRouteItem { val at: Long
    data class Saved(val route: SavedRoute) : MyRouteItem { override val at = route.createdAt }
    data class Imported(val summary: OffroadImportSummary) : MyRouteItem { override val at = summary.importedAt }

    companion object {
        /**
         * Newest first by at. The sort is stable, so on equal timestamps saved routes stay ahead
         * of imports, each in input order.
         */
        fun merge(saved: List<SavedRoute>, imports: List<OffroadImportSummary>): List<MyRouteItem> =
            (saved.map { Saved(it) } + imports.map { Imported(it) }).sortedByDescending { it.at }
    }
}
