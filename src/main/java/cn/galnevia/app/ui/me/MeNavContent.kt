/*
 * Renders one screen of the "我" tab from a back stack of MeRoute values held in a snapshot list.
 * Screens never touch the list themselves: they get callbacks that either append a route (push) or
 * drop the last one and clear its saved state (pop). Which screen is drawn depends only on the top
 * parameter, while the stack is changed only through these callbacks. Callbacks such as
 * onOpenRide, onOpenClub, onFindRoute and onOpenTrackRecord come from the caller and are handed
 * straight on, so those actions leave this stack unchanged.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.ui.detail.RouteDetailScreen
import cn.galnevia.app.ui.notifications.NotificationsScreen
import cn.galnevia.app.ui.rally.RallyPrivacyScreen
import cn.galnevia.app.ui.rally.LocationSharingScreen
import cn.galnevia.app.ui.tracks.RideReportScreen
import cn.galnevia.app.ui.tracks.TrackDetailScreen
import cn.galnevia.app.ui.tracks.TripLogScreen

/**
 * Appends with no duplicate check, so Login can sit on the stack more than once (for example
 * Settings, Membership, Login). Because the list is snapshot state, the append makes whatever
 * reads it recompose.
 */
private fun push(stack: SnapshotStateList<MeRoute>, route: MeRoute) {
    stack.add(route)
}

// Drops the top route and forgets its saved UI state; the root route stays on the stack.
private fun pop(stack: SnapshotStateList<MeRoute>, holder: SaveableStateHolder) {
    // With only the root left (size 1), pop does nothing, so a back callback on the root screen
    // cannot empty the stack.
    if (stack.size > 1) {
        val removed = stack.removeAt(stack.lastIndex)
        // The entry is removed first and its key is cleared afterwards. Opening the same route
        // again later therefore starts with fresh remembered state instead of the state left by
        // the screen that was popped.
        holder.removeState(removed.saveKey)
    }
}

/**
 * The "我" tab's per-route screen dispatch: renders the screen for the route on top of the stack
 * and wires its navigation callbacks to push onto / pop from that stack.
 */
@Composable
internal fun MeNavContent(
    top: MeRoute,
    stack: SnapshotStateList<MeRoute>,
    onFindRoute: () -> Unit,
    vm: MeViewModel,
    holder: SaveableStateHolder,
    onOpenRide: (String) -> Unit,
    membership: Membership,
    isPaid: Boolean,
    onOpenClub: (String) -> Unit,
    onOpenTrackRecord: () -> Unit,
) {
    // Route objects are matched by equality, while routes that carry data (TrackDetail,
    // RouteDetail, SavedRoutePreview) are matched with is, which smart-casts top so their fields
    // can be read.
    when (top) {
        MeRoute.Home -> {
            // Keying remember on the list instance gives each recomposition the same lambda, as
            // long as the caller passes the same list. Passing a new list rebuilds every callback
            // so it points at that list.
            val onProfile = remember(stack) { { push(stack, MeRoute.Profile) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            val onMembership = remember(stack) { { push(stack, MeRoute.Membership) } }
            val onNotifications = remember(stack) { { push(stack, MeRoute.Notifications) } }
            val onSettings = remember(stack) { { push(stack, MeRoute.Settings) } }
            val onFootprint = remember(stack) { { push(stack, MeRoute.Footprint) } }
            val onAchievements = remember(stack) { { push(stack, MeRoute.Achievements) } }
            val onFavorites = remember(stack) { { push(stack, MeRoute.Favorites) } }
            val onTripLog = remember(stack) { { push(stack, MeRoute.TripLog) } }
            // The whole SavedRoute object is stored inside the pushed route, so the preview screen
            // gets the object itself rather than an id it would have to look up.
            val onSavedRoute = remember(stack) { { r: SavedRoute -> push(stack, MeRoute.SavedRoutePreview(r)) } }
            val onOfflineMap = remember(stack) { { push(stack, MeRoute.OfflineMap) } }
            val onRiderShare = remember(stack) { { push(stack, MeRoute.RiderShare) } }
            MeScreen(
                onOpenProfile = onProfile,
                onOpenLogin = onLogin,
                onOpenMembership = onMembership,
                onOpenNotifications = onNotifications,
                onOpenSettings = onSettings,
                onOpenFootprint = onFootprint,
                onOpenAchievements = onAchievements,
                onOpenFavorites = onFavorites,
                onOpenTripLog = onTripLog,
                onOpenSavedRoute = onSavedRoute,
                onOpenOfflineMap = onOfflineMap,
                onOpenRiderShare = onRiderShare,
                onFindRoute = onFindRoute,
                viewModel = vm,
            )
        }
        MeRoute.Settings -> {
            // Back callbacks are keyed on both stack and holder because pop uses both, while
            // push-only callbacks need only the stack key.
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onPrivacy = remember(stack) { { push(stack, MeRoute.Privacy) } }
            val onBlocked = remember(stack) { { push(stack, MeRoute.BlockedUsers) } }
            val onFeedback = remember(stack) { { push(stack, MeRoute.Feedback) } }
            val onDebug = remember(stack) { { push(stack, MeRoute.NaviDebugPanel) } }
            val onVoice = remember(stack) { { push(stack, MeRoute.NaviVoiceSettings) } }
            // Membership can be reached from Home, Settings, NaviVoiceSettings and OfflineMap;
            // each push adds a new entry, and back returns to whichever screen pushed it.
            val onMembership = remember(stack) { { push(stack, MeRoute.Membership) } }
            SettingsScreen(
                onBack = onBack,
                onPrivacy = onPrivacy,
                onBlockedUsers = onBlocked,
                onHelp = onFeedback,
                onDebug = onDebug,
                onNaviVoice = onVoice,
                onMembership = onMembership,
            )
        }
        MeRoute.NaviVoiceSettings -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onMembership = remember(stack) { { push(stack, MeRoute.Membership) } }
            NaviVoiceSettingsScreen(
                onBack = onBack,
                onMembership = onMembership,
            )
        }
        // Calling remember inside the argument still runs in this branch's composition, so it
        // behaves the same as the separate onBack values used elsewhere.
        MeRoute.NaviDebugPanel ->
            NaviDebugScreen(onBack = remember(stack, holder) { { pop(stack, holder) } })
        MeRoute.RiderShare -> {
            // State is collected only while RiderShare is on top, and collection pauses when the
            // lifecycle drops below the started state.
            val uiState by vm.state.collectAsStateWithLifecycle()
            // Login status is read directly from ProfileStore and not from uiState. The three
            // counts are passed under the parameter names shown: footprint as km, firstRideCount
            // as routes, and unread as clubs.
            val cardModel = riderCardModel(
                loggedIn = ProfileStore.isLoggedIn,
                km = uiState.footprint,
                routes = uiState.firstRideCount,
                clubs = uiState.unread,
            )
            RiderCardShareScreen(
                model = cardModel,
                onBack = remember(stack, holder) { { pop(stack, holder) } },
            )
        }
        // Login pushed from any screen pops back to that screen, so the login flow needs no
        // knowledge of where it was opened from.
        MeRoute.Login -> LoginScreen(onBack = remember(stack, holder) { { pop(stack, holder) } })
        MeRoute.Profile -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            val onCloudSync = remember(stack) { { push(stack, MeRoute.CloudSync) } }
            ProfileScreen(onBack = onBack, onOpenLogin = onLogin, onOpenCloudSync = onCloudSync)
        }
        MeRoute.Privacy -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLocationSharing = remember(stack) { { push(stack, MeRoute.LocationSharing) } }
            val onNotificationSettings = remember(stack) { { push(stack, MeRoute.NotificationSettings) } }
            val onCloudSync = remember(stack) { { push(stack, MeRoute.CloudSync) } }
            RallyPrivacyScreen(
                onBack = onBack,
                onOpenLocationSharing = onLocationSharing,
                onNotifications = onNotificationSettings,
                onCloudSync = onCloudSync,
            )
        }
        MeRoute.CloudSync -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            // CloudSync can be reached from both Profile and Privacy, and its back callback
            // returns to whichever one is beneath it on the stack.
            CloudSyncScreen(onBack = onBack, onLogin = onLogin)
        }
        MeRoute.NotificationSettings -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            NotificationSettingsScreen(onBack = onBack, onLogin = onLogin)
        }
        MeRoute.LocationSharing -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            // onOpenRide is the caller's callback and is passed through untouched, so opening a
            // ride from here does not push onto this stack.
            LocationSharingScreen(onBack = onBack, onLogin = onLogin, onOpenRide = onOpenRide)
        }
        MeRoute.Membership -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            // Membership and isPaid come from the caller's parameters and not from vm, so this
            // screen shows whatever membership the caller passes in.
            MembershipScreen(
                membership = membership,
                isPaid = isPaid,
                onBack = onBack,
                onLogin = onLogin,
            )
        }
        MeRoute.Notifications -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onRouteDetail = remember(stack) { { id: String -> push(stack, MeRoute.RouteDetail(id)) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            val onNotificationSettings = remember(stack) { { push(stack, MeRoute.NotificationSettings) } }
            // Route detail and settings are pushed locally, but rides and clubs go through the
            // caller. Only some notification taps therefore stay within this tab's stack.
            NotificationsScreen(
                onBack = onBack,
                onOpenRoute = onRouteDetail,
                onOpenRide = onOpenRide,
                onOpenClub = onOpenClub,
                onLogin = onLogin,
                onSettings = onNotificationSettings,
            )
        }
        MeRoute.Footprint -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            // Footprint, Achievements, Favorites, Notifications and TrackDetail all push the same
            // RouteDetail route type with the tapped id.
            val onRouteDetail = remember(stack) { { id: String -> push(stack, MeRoute.RouteDetail(id)) } }
            FootprintScreen(onBack = onBack, onOpenRouteDetail = onRouteDetail)
        }
        MeRoute.Achievements -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onRouteDetail = remember(stack) { { id: String -> push(stack, MeRoute.RouteDetail(id)) } }
            AchievementsScreen(onBack = onBack, onOpenRoute = onRouteDetail)
        }
        MeRoute.TripLog -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            // TripLog opens track details by id on this stack, but recording goes to the caller's
            // onOpenTrackRecord.
            val onTrackDetail = remember(stack) { { id: String -> push(stack, MeRoute.TrackDetail(id)) } }
            val onRideReport = remember(stack) { { push(stack, MeRoute.RideReport) } }
            TripLogScreen(
                onBack = onBack,
                onOpen = onTrackDetail,
                onRecord = onOpenTrackRecord,
                onOpenRideReport = onRideReport,
            )
        }
        MeRoute.RideReport -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onTrackDetail = remember(stack) { { id: String -> push(stack, MeRoute.TrackDetail(id)) } }
            // The stack can nest several deep, for example TripLog, RideReport, TrackDetail,
            // RouteDetail, and each back press removes one level.
            RideReportScreen(onBack = onBack, onOpenTrackDetail = onTrackDetail, onRecordRide = onOpenTrackRecord)
        }
        is MeRoute.TrackDetail -> {
            // The id is read from the smart-cast route, so each TrackDetail entry on the stack
            // keeps its own track id.
            val trackId = top.id
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            // The lambda parameter is named routeId so it is not confused with trackId, which is
            // in scope here.
            val onRouteDetail = remember(stack) { { routeId: String -> push(stack, MeRoute.RouteDetail(routeId)) } }
            TrackDetailScreen(id = trackId, onBack = onBack, onOpenRoute = onRouteDetail)
        }
        MeRoute.Favorites -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onRouteDetail = remember(stack) { { id: String -> push(stack, MeRoute.RouteDetail(id)) } }
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            FavoritesScreen(onBack = onBack, onRoute = onRouteDetail, onLogin = onLogin)
        }
        MeRoute.Feedback -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            FeedbackScreen(onBack = onBack)
        }
        MeRoute.BlockedUsers ->
            BlockedUsersScreen(onBack = remember(stack, holder) { { pop(stack, holder) } })
        MeRoute.OfflineMap -> {
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            val onMembership = remember(stack) { { push(stack, MeRoute.Membership) } }
            OfflineMapScreen(
                onBack = onBack,
                onOpenMembership = onMembership,
            )
        }
        is MeRoute.RouteDetail -> {
            // The id is read from the route on top, so pushing RouteDetail again with another id
            // shows that route once it becomes top.
            val detailId = top.id
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            // If RouteDetailScreen needs a login, it pushes Login above itself, and popping Login
            // returns to the same detail screen.
            val onLogin = remember(stack) { { push(stack, MeRoute.Login) } }
            RouteDetailScreen(
                routeId = detailId,
                onBack = onBack,
                onNeedLogin = onLogin,
            )
        }
        is MeRoute.SavedRoutePreview -> {
            // The preview draws from the SavedRoute stored when the route was pushed, not from
            // data looked up again.
            val previewRoute = top.route
            val onBack = remember(stack, holder) { { pop(stack, holder) } }
            SavedRoutePreviewScreen(route = previewRoute, onBack = onBack)
        }
    }
}
