/*
 * Draws the page for the top route of the rides navigation stack and turns each page's callbacks
 * into edits of that shared stack. The class is itself a composable lambda: invoke branches on
 * top, builds the matching screen, and passes lambdas that push routes, pop through popRoute or
 * popClub with the SaveableStateHolder, or write the caller's MutableState flags. Every callback
 * is wrapped in remember, keyed on what it captures, so a screen gets the same lambda instance
 * across recompositions until one of those keys changes.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.ui.clubs.ClubCreateScreen
import cn.galnevia.app.ui.clubs.ClubDetailScreen
import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.clubs.ClubMembersScreen
import cn.galnevia.app.ui.clubs.ClubSettingsScreen
import kotlinx.coroutines.CoroutineScope

/** 骑行导航栈栈顶页面的内容，按路由分发到对应页面。 */
internal class RidesNavContent(
    val top: RidesRoute,
    val onNeedLogin: () -> Unit,
    val stack: SnapshotStateList<RidesRoute>,
    val autoOpenRideDetailId: String?,
    val onAutoOpenDetailConsumed: () -> Unit,
    val clubs: ClubHomeState,
    val holder: SaveableStateHolder,
    val clubScope: CoroutineScope,
    val ctx: Context,
    val onRidingModeChanged: (Boolean) -> Unit,
    memberThenCreate: MutableState<Boolean>,
    showMember: MutableState<Boolean>,
    rallyPushedBySignal: MutableState<String?>,
    ridingMode: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * These four states belong to the caller; the callbacks below write into them, so any reader
     * of the same states sees the change.
     */
    private val memberThenCreate = memberThenCreate
    private val showMember = showMember
    private val rallyPushedBySignal = rallyPushedBySignal
    private val ridingMode = ridingMode

    @Composable
    override fun invoke() {
        // r is a local copy of top; lambdas keyed on r are rebuilt whenever a different route
        // reaches the top.
        when (val r = top) {
            RidesRoute.Home -> RidesScreen(
                onNeedLogin = onNeedLogin,
                onAddRally = remember(stack) {
                    { rideId, title, pre ->
                        stack.add(RidesRoute.Rally(rideId, title, pre))
                    }
                },
                autoOpenRideDetailId = autoOpenRideDetailId,
                onAutoOpenDetailConsumed = onAutoOpenDetailConsumed,
                clubHomeState = clubs,
                onOpenClub = remember(stack) {
                    { id -> stack.add(RidesRoute.ClubDetail(id)) }
                },
                onCreateClub = remember(stack) { { stack.add(RidesRoute.ClubCreate) } },
                onMemberThenCreate = remember {
                    {
                        // The flag is written before showMember is raised, so whatever reacts to
                        // showMember already sees it as true; the ClubCreate branch writes false
                        // here instead.
                        memberThenCreate.value = true
                        showMember.value = true
                    }
                },
            )

            is RidesRoute.ClubDetail -> {
                val id = r.id
                ClubDetailScreen(
                    id = id,
                    onPop = remember(stack, holder) {
                        { stack.popRoute(holder, rallyPushedBySignal) }
                    },
                    onNeedLogin = onNeedLogin,
                    onClubSettings = remember(stack, r) {
                        { stack.add(RidesRoute.ClubSettings((r as RidesRoute.ClubDetail).id)) }
                    },
                    onClubMembers = remember(stack, r) {
                        { manage ->
                            stack.add(
                                RidesRoute.ClubMembers(
                                    (r as RidesRoute.ClubDetail).id, manage,
                                ),
                            )
                        }
                    },
                    onReloadClubs = remember(clubScope, clubs, ctx) {
                        {
                            // The explicit Unit keeps this lambda typed as () -> Unit whatever
                            // reloadClubs returns.
                            reloadClubs(clubScope, clubs, ctx)
                            Unit
                        }
                    },
                    // 解散：弹掉栈顶所有俱乐部页，带提示回落
                    onDissolved = remember(stack, clubs, holder) {
                        {
                            // The count is taken once, before any pop: if clubPagesOnTop reports
                            // 3, popClub runs three times, then the notice is handed to
                            // clubs.land.
                            repeat(clubPagesOnTop(stack)) {
                                stack.popClub(holder)
                            }
                            clubs.land("这个俱乐部不存在或已解散")
                        }
                    },
                )
            }

            // ClubCreate carries no id, so it is matched as a single object and the city comes
            // from the club home state.
            RidesRoute.ClubCreate -> ClubCreateScreen(
                city = clubs.city,
                onPop = remember(stack, holder) {
                    { stack.popRoute(holder, rallyPushedBySignal) }
                },
                onNeedLogin = onNeedLogin,
                onCreated = remember(clubs, stack, holder, clubScope, ctx) {
                    { detail ->
                        // 先用返回的卡片更新列表，再把创建页换成新俱乐部的详情页
                        clubs.applyCard(detail.card)
                        // Popping before the push puts the new detail page where the create page
                        // was, so going back from it skips the form.
                        stack.popClub(holder)
                        stack.add(RidesRoute.ClubDetail(detail.id))
                        // The list is patched from the returned card first and then reloaded, so
                        // it shows the new club before the reload finishes.
                        reloadClubs(clubScope, clubs, ctx)
                    }
                },
                onMemberThenCreate = remember {
                    {
                        // Same pair of writes as on Home, but with the flag set to false.
                        memberThenCreate.value = false
                        showMember.value = true
                    }
                },
            )

            is RidesRoute.ClubSettings -> {
                val id = r.id
                ClubSettingsScreen(
                    clubId = id,
                    onPop = remember(stack, holder) {
                        { stack.popRoute(holder, rallyPushedBySignal) }
                    },
                    onNeedLogin = onNeedLogin,
                    onMembers = remember(stack, r) {
                        { stack.add(RidesRoute.ClubMembers((r as RidesRoute.ClubSettings).id, true)) }
                    },
                    onReloadClubs = remember(clubScope, clubs, ctx) {
                        {
                            // Same reload wrapper as on the detail page, returning Unit
                            // explicitly.
                            reloadClubs(clubScope, clubs, ctx)
                            Unit
                        }
                    },
                    // 解散：连同下面的详情页一起弹掉两层，带提示回落并刷新俱乐部列表
                    onDissolved = remember(clubs, stack, holder, clubScope, ctx) {
                        { name ->
                            stack.popClub(holder, 2)
                            // The two-level pop happens before the notice, so the notice is shown
                            // on the page beneath the removed detail page; the reload then runs in
                            // clubScope.
                            clubs.land(ClubCopy.dissolvedNotice(name))
                            reloadClubs(clubScope, clubs, ctx)
                            Unit
                        }
                    },
                )
            }

            is RidesRoute.ClubMembers -> {
                val id = r.id
                val manage = r.manage
                // manage decides both the screen mode and its title, "成员管理" when true and "成员"
                // otherwise.
                ClubMembersScreen(
                    clubId = id,
                    manage = manage,
                    title = if (manage) "成员管理" else "成员",
                    onPop = remember(stack, holder) {
                        { stack.popRoute(holder, rallyPushedBySignal) }
                    },
                    onNeedLogin = onNeedLogin,
                    onReloadClubs = remember(clubScope, clubs, ctx) {
                        {
                            reloadClubs(clubScope, clubs, ctx)
                            Unit
                        }
                    },
                    // 一路弹栈，直到回到最近的俱乐部详情页
                    onPopToClub = remember(stack, holder) {
                        {
                            // Stops at the nearest ClubDetail or when one route is left, so the
                            // root is never removed. For example, [Home, ClubDetail, ClubSettings,
                            // ClubMembers] pops twice, while [Home, ClubMembers] pops once, down
                            // to Home. Each popClub call must shrink the stack or this loop never
                            // ends.
                            while (stack.size > 1 && stack.last() !is RidesRoute.ClubDetail) {
                                stack.popClub(holder)
                            }
                            // The while loop is a statement, so Unit is given as the lambda's
                            // value.
                            Unit
                        }
                    },
                )
            }

            is RidesRoute.Rally -> {
                val ridePageRideId = r.rideId
                // The ride id, title and prefill come straight from the Rally route that was
                // pushed by Home's onAddRally or by onOpenOther.
                RidePageHost(
                    ridePageRideId,
                    r.title, r.prefill,
                    onBack = remember(stack, holder) {
                        { stack.popRoute(holder, rallyPushedBySignal) }
                    },
                    onNeedLogin,
                    onOpenOther = remember(stack, holder) {
                        { rideId, title, prefill ->
                            // 替换当前页：弹掉栈顶再压新页。
                            // 被弹页的存档只在栈里没有别的页用同一 key 时才删
                            if (stack.size > 1) {
                                // Replacement only happens above the root. [Home, Rally(a)]
                                // becomes [Home, Rally(b)], but a lone [Rally(a)] becomes
                                // [Rally(a), Rally(b)].
                                val old = stack.removeAt(stack.lastIndex)
                                // The check runs after removal, so when another route on the stack
                                // still has the same saveKey, its saved state is kept.
                                if (stack.none { it.saveKey == old.saveKey }) holder.removeState(old.saveKey)
                            }
                            stack.add(RidesRoute.Rally(rideId, title, prefill))
                            // The signal marker is cleared after the new page is pushed; the same
                            // state is also passed to popRoute on every back path.
                            rallyPushedBySignal.value = null
                        }
                    },
                    onRidingModeChanged = remember(onRidingModeChanged) { { riding ->
                        ridingMode.value = riding
                        // Local ridingMode is updated before the outer callback, and the lambda is
                        // rebuilt when the caller passes a new onRidingModeChanged.
                        onRidingModeChanged(riding)
                    } },
                )
            }
        }
    }
}
