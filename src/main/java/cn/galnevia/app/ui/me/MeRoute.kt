/*
 * Defines every page of the "me" tab as a route and lets a Compose back stack of these routes be
 * saved as a plain list of string keys and rebuilt from it. saveKey turns each route into a key;
 * on save, stackSaver maps the whole stack through saveKey. On restore, stackSaver parses each key
 * with fromSaveKey, cuts the stack at the first key that gives null, and puts Home at the bottom.
 * Routes that take an argument store only an id, and SavedRoutePreview is looked up again in
 * RouteLibrary.routes when restored.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.SavedRoute

/**
 * “我”tab 的全部子页面状态。
 *
 * 用 SnapshotStateList<MeRoute> 作为返回栈，通过 [stackSaver] 以字符串 key 保存和恢复。
 * 带参数的分支只保存一个 id，恢复时再按 id 还原。
 */
sealed interface MeRoute {
    /** 登录页。 */
    data object Login : MeRoute

    /** 「我的」列表根页，恢复后始终位于栈底。 */
    data object Home : MeRoute

    /**
     * These pages take no arguments. The compiler forces each one to have a branch in saveKey, but
     * a branch in fromSaveKey is not checked, and a route without one comes back as null, which
     * cuts the restored stack at that point.
     */
    data object Profile : MeRoute
    data object Membership : MeRoute
    data object Notifications : MeRoute
    data object Footprint : MeRoute
    data object Achievements : MeRoute
    data object Favorites : MeRoute
    data object Settings : MeRoute
    data object Feedback : MeRoute
    data object BlockedUsers : MeRoute
    data object NaviVoiceSettings : MeRoute
    data object OfflineMap : MeRoute
    data object Privacy : MeRoute
    data object CloudSync : MeRoute
    data object LocationSharing : MeRoute
    data object NotificationSettings : MeRoute
    data object RiderShare : MeRoute
    data object NaviDebugPanel : MeRoute
    data object TripLog : MeRoute

    /** 骑行报告页。 */
    data object RideReport : MeRoute

    /** 轨迹详情页，承载轨迹 id。 */
    data class TrackDetail(val id: String) : MeRoute

    /** 路线详情页，承载路线 id。 */
    data class RouteDetail(val id: String) : MeRoute

    /**
     * 收藏路线预览，携带一份 [SavedRoute] 快照。
     *
     * 保存时只存其 id，恢复时从 [RouteLibrary] 按 id 查回。
     */
    data class SavedRoutePreview(val route: SavedRoute) : MeRoute

    companion object {
        /**
         * Keys are cast to String when restored. For example, ["home", "profile", "track:",
         * "settings"] restores as [Home, Profile], because "track:" has an empty id and everything
         * after it is dropped. ["settings"] restores as [Home, Settings], and an empty list
         * restores as [Home].
         */
        val stackSaver: Saver<androidx.compose.runtime.snapshots.SnapshotStateList<MeRoute>, Any> =
            listSaver<androidx.compose.runtime.snapshots.SnapshotStateList<MeRoute>, Any>(
                save = { it.map { r -> r.saveKey } },
                restore = { keys ->
                    val list = keys.map { fromSaveKey(it as String) }
                    // 遇到无法识别的 key 即截断其后的栈，并保证栈底是 Home
                    val clean = list.takeWhile { it != null }.filterNotNull()
                    val normalized = mutableStateListOf<MeRoute>()
                    if (clean.firstOrNull() != Home) normalized.add(Home)
                    normalized.addAll(clean)
                    normalized
                },
            )

        /** 由 key 还原路由；无法识别时返回 null。 */
        @Suppress("NestedBlockDepth")
        fun fromSaveKey(k: String): MeRoute? { return when {
            // Exact keys are checked before the prefixed ones, so a plain key such as "home" never
            // reaches the prefix branches.
            k == "home" -> Home
            k == "login" -> Login
            k == "profile" -> Profile
            k == "ridershare" -> RiderShare
            k == "membership" -> Membership
            k == "notifications" -> Notifications
            k == "footprint" -> Footprint
            k == "achievements" -> Achievements
            k == "favorites" -> Favorites
            k == "settings" -> Settings
            k == "feedback" -> Feedback
            k == "blocked" -> BlockedUsers
            k == "navivoice" -> NaviVoiceSettings
            k == "offline" -> OfflineMap
            k == "privacy" -> Privacy
            k == "cloudsync" -> CloudSync
            k == "locshare" -> LocationSharing
            k == "notifsettings" -> NotificationSettings
            k == "navidebug" -> NaviDebugPanel
            k == "triplog" -> TripLog
            k == "ridereport" -> RideReport
            // When the id after the prefix is empty, return leaves fromSaveKey itself with null.
            // Only the prefix is removed, so an id that contains ':' is kept whole.
            k.startsWith("track:") -> TrackDetail(k.removePrefix("track:").takeIf { it.isNotEmpty() } ?: return null)
            k.startsWith("route:") -> RouteDetail(k.removePrefix("route:").takeIf { it.isNotEmpty() } ?: return null)
            k.startsWith("saved:") -> {
                // 按 id 从 RouteLibrary 反查；找不到时返回 null。
                val id = k.removePrefix("saved:")
                // Only routes found in RouteLibrary.routes can be restored. If a snapshot's id is
                // not in that list, the branch gives null and the stack is cut there.
                val official = RouteLibrary.routes.firstOrNull { it.id == id }
                official?.let { SavedRoutePreview(it) }
            }
            else -> null
        } }
    }

    /** 每个分支的稳定字符串 key，供 [stackSaver] 保存。 */
    val saveKey: String
        get() = when (this) {
            // Each string here must be the same one that fromSaveKey tests. If they differ, the
            // route is saved but comes back as null.
            Login -> "login"
            Home -> "home"
            Profile -> "profile"
            RiderShare -> "ridershare"
            Membership -> "membership"
            Notifications -> "notifications"
            Footprint -> "footprint"
            Achievements -> "achievements"
            Favorites -> "favorites"
            Settings -> "settings"
            Feedback -> "feedback"
            BlockedUsers -> "blocked"
            NaviVoiceSettings -> "navivoice"
            OfflineMap -> "offline"
            Privacy -> "privacy"
            CloudSync -> "cloudsync"
            LocationSharing -> "locshare"
            NotificationSettings -> "notifsettings"
            NaviDebugPanel -> "navidebug"
            TripLog -> "triplog"
            RideReport -> "ridereport"
            is TrackDetail -> "track:$id"
            is RouteDetail -> "route:$id"
            is SavedRoutePreview -> "saved:${route.id}"
        }
}
