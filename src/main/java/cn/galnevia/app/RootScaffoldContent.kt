/*
 * Draws the app's root content: an optional side rail in landscape, a map that stays composed
 * underneath, and an opaque page layer laid over it whenever a tab other than 0 is selected. The
 * shared selected index picks the page: 0 is the map, 1 discover, 2 create, 3 rides, and any other
 * value the "me" page. Deep-link states are read here, passed to each page, and set back to null
 * through the callbacks handed along with them. When SessionGate reports a ban, tabs 1 to 3 show
 * the suspended screen and clear their links. Callbacks that switch tabs write any deep link or
 * flag before the new index, so the target page sees it on its first composition.
 */
package cn.galnevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.ui.common.AccountSuspendedScreen
import cn.galnevia.app.ui.common.FullScreenHost
import cn.galnevia.app.ui.createroute.CreateRouteScreen
import cn.galnevia.app.ui.createroute.CreateRouteViewModel
import cn.galnevia.app.ui.discover.DiscoverNav
import cn.galnevia.app.ui.map.MapScreen
import cn.galnevia.app.ui.me.MeNav
import cn.galnevia.app.ui.rides.RidesNav
import cn.galnevia.app.ui.theme.AppColors

/** 根脚手架 RootScaffold 的内容槽：横屏 NavigationRail + 常驻地图层 + 发现/创建/组队/我的 页面槽路由。
 *  各状态由 RootScaffold 求值后逐个传入。 */
internal class RootScaffoldContent(
    private val landscape: Boolean,
    private val rallyRiding: MutableState<Boolean>,
    private val selected: MutableIntState,
    private val openLoginTop: () -> Unit,
    private val trackRecordOpen: MutableState<Boolean>,
    private val fullScreen: FullScreenHost,
    private val openMembershipOnMe: MutableState<Boolean>,
    private val openStatusTop: () -> Unit,
    private val onRallyOpened: () -> Unit,
    private val recordParked: Boolean,
    private val openRallyRideId: String?,
    private val routeDeepLink: MutableState<String?>,
    private val rideDeepLink: MutableState<String?>,
    private val rideDetailDeepLink: MutableState<String?>,
    private val clubDeepLink: MutableState<String?>,
    private val ridePageOpen: MutableState<Boolean>,
) {
    /**
     * Takes the scaffold's inner padding and lays the rail and the content side by side, so the
     * rail's width is taken from the content area.
     */
    @Composable
    operator fun invoke(inner: PaddingValues) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(inner),
            verticalAlignment = Alignment.Top,
        ) {
            // The rail is dropped during rally riding even in landscape, so the content gets the
            // full width; it never appears in portrait.
            if (landscape && !rallyRiding.value) {
                // 外层 padding(inner) 已吃掉脚手架的系统栏内缩；此处显式关闭 Rail 自身的
                // safeDrawing 避免双重补偿，并将 containerColor 对齐 NavigationBar 以视觉衔接。
                NavigationRail(
                    containerColor = NavigationBarDefaults.containerColor,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    // Gets the selection state object itself rather than its current int value.
                    RailItems(selected)
                }
            }
            // weight(1f) gives this box all the width the rail leaves; with no rail that is the
            // whole row.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // 地图常驻；被其它页面盖住时清空其语义，读屏不会落到下层地图。
                Box(
                    Modifier
                        .fillMaxSize()
                        .then(if (selected.intValue != 0) Modifier.clearAndSetSemantics {} else Modifier),
                ) {
                    // Keyed on the selected state object rather than its value, so the lambda
                    // survives tab switches. Both writes happen before the next recomposition, so
                    // MeNav first composes with autoOpenMembership true.
                    val onOpenMe = remember(selected) {
                        { openMembershipOnMe.value = true; selected.intValue = 4 }
                    }
                    // Like onOpenMe, cached per selected state object, so the same lambda survives
                    // tab switches.
                    val onSelectDiscover = remember(selected) { { selected.intValue = 1 } }
                    val onSelectCreate = remember(selected) { { selected.intValue = 2 } }
                    // Keyed on the trackRecordOpen state object, for the same reason as the
                    // lambdas above.
                    val onOpenTrackRecord = remember(trackRecordOpen) { { trackRecordOpen.value = true } }
                    // active is true whenever any non-map tab is selected. The map stays in
                    // composition either way.
                    MapScreen(
                        active = selected.intValue != 0,
                        onOpenLogin = openLoginTop,
                        onOpenMe = onOpenMe,
                        onSelectDiscover = onSelectDiscover,
                        onSelectCreate = onSelectCreate,
                        onOpenTrackRecord = onOpenTrackRecord,
                        fullScreen = fullScreen,
                        trackRecordOpen = trackRecordOpen.value,
                    )
                }

                // 页面槽：选中非地图 Tab 时叠在地图之上。
                val account = ProfileStore.accountId
                // Obtained outside the tab check on every composition, and the same instance goes
                // to CreateRouteScreen. Its state therefore outlives leaving tab 2, and the
                // account sync below runs whichever tab is shown.
                val createRouteVm: CreateRouteViewModel = viewModel()
                // accountId 作 effect key：换号时重新执行。
                LaunchedEffect(account) { syncRouteAccount(createRouteVm, account) }
                // On tab 0 this whole layer leaves composition, so state remembered inside the
                // pages is dropped; createRouteVm is the exception.
                if (selected.intValue != 0) {
                    // 前景页面容器：不透明底色，并拦下指针事件，不漏到下层地图。
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(AppColors.bg)
                            .pointerInput(Unit) {
                                // The Unit key keeps this handler from restarting on
                                // recomposition; it ends only when the page layer leaves
                                // composition.
                                awaitPointerEventScope {
                                    // Never exits on its own; the coroutine is cancelled when the
                                    // modifier is removed.
                                    while (true) {
                                        // Events are awaited, none consumed: the handler alone makes
                                        // this page the hit target, so the map below gets none, and a
                                        // consume in any pass would cancel the page's own taps.
                                        awaitPointerEvent()
                                    }
                                }
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Read once per composition of the page layer; a change recomposes it and
                        // swaps the branch.
                        val banned = SessionGate.banned
                        // Only 1, 2 and 3 are matched; every other value, 0 excepted by the check
                        // above, falls to MeNav.
                        when (selected.intValue) {
                            1 -> if (banned) {
                                // 封禁态：清掉可能残留的发现深链。
                                LaunchedEffect(Unit) { routeDeepLink.value = null }
                                // openStatusTop is the suspended screen's only callback.
                                AccountSuspendedScreen(openStatusTop)
                            } else {
                                // Reading the state here makes DiscoverNav recompose whenever a
                                // new route link arrives.
                                val routeId = routeDeepLink.value
                                // Has no key and captures the routeDeepLink state object given to
                                // the constructor.
                                val onRouteCleared = remember { { routeDeepLink.value = null } }
                                DiscoverNav(openLoginTop, routeId, onRouteCleared)
                            }
                            // The create tab has no deep link, so a ban here only swaps the
                            // screen.
                            2 -> if (banned) {
                                // Same suspended screen as tabs 1 and 3.
                                AccountSuspendedScreen(openStatusTop)
                            } else {
                                // Same as onOpenMe on the map: the membership flag is set first so
                                // MeNav first composes with it true.
                                val onOpenMeAndSelect =
                                    remember(selected) {
                                        {
                                            openMembershipOnMe.value = true
                                            selected.intValue = 4
                                        }
                                    }
                                val onSelectMe = remember(selected) { { selected.intValue = 4 } }
                                // Receives the shared createRouteVm, the one kept in sync with the
                                // account above.
                                CreateRouteScreen(
                                    openLoginTop,
                                    onOpenMeAndSelect,
                                    onSelectMe,
                                    createRouteVm,
                                )
                            }
                            // LaunchedEffect(Unit) runs once each time the banned branch enters
                            // composition, not on every recomposition.
                            3 -> if (banned) {
                                // 封禁态：清掉组队相关深链并退出组队骑行状态。
                                LaunchedEffect(Unit) {
                                    onRallyOpened()
                                    rideDeepLink.value = null
                                    rideDetailDeepLink.value = null
                                    clubDeepLink.value = null
                                    // Clearing this also lets the landscape rail show again,
                                    // through the check on the Row.
                                    rallyRiding.value = false
                                }
                                // Shown after the effect is scheduled; the links are cleared even
                                // though no ride page is composed.
                                AccountSuspendedScreen(openStatusTop)
                            } else {
                                // 录制停靠期间不带组队深链；openRallyRideId 优先于 rideDeepLink。
                                val deepLinkId =
                                    if (recordParked) null else (openRallyRideId ?: rideDeepLink.value)
                                // Example for deepLinkId above: with recordParked false,
                                // openRallyRideId "a" and rideDeepLink "b" give "a", a null
                                // openRallyRideId gives "b", and recordParked true gives null. The
                                // clear callback is keyed on onRallyOpened, so a new instance of
                                // that callback rebuilds it.
                                val onRideCleared = remember(onRallyOpened) {
                                    {
                                        rideDeepLink.value = null
                                        onRallyOpened()
                                    }
                                }
                                // Unlike the ride and club links, the detail link is passed even
                                // while recording is parked.
                                val detailRideId = rideDetailDeepLink.value
                                val onRideDetailCleared = remember { { rideDetailDeepLink.value = null } }
                                // club 深链同样在录制停靠期间不带。
                                val clubId = if (recordParked) null else clubDeepLink.value
                                val onClubCleared = remember { { clubDeepLink.value = null } }
                                // RidesNav reports riding through this; true hides the landscape
                                // rail and false restores it.
                                val onRallyRiding = remember { { riding: Boolean -> rallyRiding.value = riding } }
                                // Writes ridePageOpen, which is owned outside this class.
                                val onRidePageOpen =
                                    remember { { open: Boolean -> ridePageOpen.value = open } }
                                // Arguments are positional, so their order must match RidesNav's
                                // parameters.
                                RidesNav(
                                    openLoginTop,
                                    deepLinkId,
                                    onRideCleared,
                                    detailRideId,
                                    onRideDetailCleared,
                                    clubId,
                                    onClubCleared,
                                    onRallyRiding,
                                    onRidePageOpen,
                                )
                            }
                            // 其余（4=我的）。
                            else -> {
                                // Separate from the map's copy of the same callback, because this
                                // branch has its own remember slot.
                                val onOpenTrackRecord = remember(trackRecordOpen) {
                                    { trackRecordOpen.value = true }
                                }
                                // Passed as onAutoOpenConsumed; resetting the flag means the next
                                // time tab 4 composes, autoOpenMembership is false unless
                                // something sets it again.
                                val onCloseMembership = remember { { openMembershipOnMe.value = false } }
                                // 「我的」进组队：带上 rideId 深链并切到组队页（Tab 3）。
                                val onSelectRides =
                                    remember(selected) {
                                        {
                                            // The link is written before the index, so tab 3 reads
                                            // it on entry; it still loses to openRallyRideId and
                                            // is dropped while recording is parked.
                                            rideId: String ->
                                            rideDeepLink.value = rideId
                                            selected.intValue = 3
                                        }
                                    }
                                // 「我的」进 club：带上 club 深链并切到组队页（Tab 3）。
                                val onSelectClub =
                                    remember(selected) {
                                        {
                                            // Follows the same ordering as the ride link; the club
                                            // id is withheld from RidesNav while recording is
                                            // parked.
                                            clubId: String ->
                                            clubDeepLink.value = clubId
                                            selected.intValue = 3
                                        }
                                    }
                                // 「我的」进发现：切到 Tab 1。
                                val onSelectDiscover = remember(selected) { { selected.intValue = 1 } }
                                // Reads openMembershipOnMe.value directly, so setting or clearing
                                // the flag recomposes MeNav.
                                MeNav(
                                    autoOpenMembership = openMembershipOnMe.value,
                                    onOpenTrackRecord = onOpenTrackRecord,
                                    onAutoOpenConsumed = onCloseMembership,
                                    onOpenRide = onSelectRides,
                                    onOpenClub = onSelectClub,
                                    onFindRoute = onSelectDiscover,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
