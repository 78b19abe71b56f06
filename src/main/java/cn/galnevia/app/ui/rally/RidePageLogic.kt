/*
 * Pure decision functions for the ride detail page, with no shared mutable state. stage() turns a
 * RallyUiState into a RidePageStage, and that stage then drives rallyPrimary, showsFollowKey, menu
 * and invite. menu calls rallyPrimary itself, so whatever sits in the primary slot is never
 * repeated in the overflow menu. The signup button, the ended-page facts and the join row are
 * derived only from the flags passed in.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallySnapshot
import java.util.Locale

/**
 * 骑行详情页的阶段与数据分支：哪个块该出现 / 该显示什么只由入参决定，纯函数、不依赖 Compose。
 */
object RidePageLogic {

    /**
     * 由 [RallyUiState] 推出页面阶段。未登录 / 非成员 / 未开放视作 [RidePageStage.SIGNUP]；
     * Loading / Disabled / Failed → null。
     */
    fun stage(state: RallyUiState): RidePageStage? = when (state) {
        RallyUiState.NeedLogin, is RallyUiState.NotMember, is RallyUiState.NotOpened -> RidePageStage.SIGNUP
        RallyUiState.Ended -> RidePageStage.ENDED
        RallyUiState.Loading, is RallyUiState.Disabled, is RallyUiState.Failed -> null
        is RallyUiState.Ready -> {
            val rally = state.snapshot
            when {
                // isEnded is checked before isOpened, so a rally that ended without ever opening
                // still lands on ENDED. departed() is only consulted once the rally is open.
                rally.isEnded -> RidePageStage.ENDED
                !rally.isOpened -> RidePageStage.SIGNUP
                // A snapshot counts as departed if the departed flag is set, the rallyState is
                // "arrived", or it is outside the meet stage. For example, departed=false with
                // rallyState "arrived" still gives RIDING.
                departed(rally) -> RidePageStage.RIDING
                else -> RidePageStage.GATHERING
            }
        }
    }

    /**
     * 是否已出发：已标记出发、集结状态为 `arrived`，或已不在集合阶段（[RallyDeparture.meetStage]）。
     */
    fun departed(s: RallySnapshot): Boolean =
        s.departed || s.rallyState == "arrived" || !RallyDeparture.meetStage(s)

    /** 报名阶段的主按钮，只给一种。 */
    sealed interface SignupPrimary {
        /** 不出主按钮。 */
        data object None : SignupPrimary
        /** 发起人可开放集结时的主按钮。 */
        data object OpenRally : SignupPrimary
        /** 「想去」标记按钮；[on] 为已标记。 */
        data class Interest(val on: Boolean) : SignupPrimary
        /** 名额已满。 */
        data object Full : SignupPrimary
    }

    /**
     * Branch order sets the precedence: isOver beats ownership, and ownership beats interest and
     * fullness. The owner therefore never gets an Interest button.
     */
    fun signupPrimary(
        isMine: Boolean,
        canOpen: Boolean,
        interested: Boolean,
        rallyFull: Boolean,
        isOver: Boolean,
    ): SignupPrimary = when {
        isOver -> SignupPrimary.None
        // An owner who cannot open the rally gets None, not a fallback Interest button.
        isMine -> if (canOpen) SignupPrimary.OpenRally else SignupPrimary.None
        // interested is checked before rallyFull. With interested=true and rallyFull=true the
        // result is Interest(on=true), not Full.
        interested -> SignupPrimary.Interest(on = true)
        rallyFull -> SignupPrimary.Full
        else -> SignupPrimary.Interest(on = false)
    }

    /** 「想去」纯标记按钮标题；有名额上限才追加 `· 限 N 人`。 */
    fun interestText(count: Int, capacity: Int): String =
        if (capacity > 0) "想去 $count · 限 $capacity 人" else "想去 $count"

    /**
     * 集结 / 骑行阶段的主操作：无方案或未选态（PENDING）时为空；方案没有主按钮时骑行中兜底 [followButton]，集结中为空。
     */
    fun rallyPrimary(stage: RidePageStage?, plan: RallyActionBarPlan?): RallyActionButton? = when (stage) {
        RidePageStage.GATHERING, RidePageStage.RIDING -> when {
            // A missing plan or a PENDING phase yields null in both stages, even during RIDING. In
            // that case showsFollowKey is also false.
            plan == null || plan.phase == RallyPhase.PENDING -> null
            plan.primary != null -> plan.primary
            // Only RIDING falls back to the shared followButton. With stage RIDING and
            // plan.primary null, the slot shows "跟队骑", while GATHERING shows nothing.
            stage == RidePageStage.RIDING -> followButton
            else -> null
        }
        else -> null
    }

    /** 「跟队」键仅在骑行中且非未选态（PENDING）时显示。 */
    fun showsFollowKey(stage: RidePageStage?, plan: RallyActionBarPlan?): Boolean =
        stage == RidePageStage.RIDING && plan?.phase != RallyPhase.PENDING

    /** 骑行中主槽的兜底「跟队骑」按钮。 */
    val followButton = RallyActionButton(RallyActionKind.FOLLOW_MODE, "跟队骑")

    /**
     * Only CloseRally, Leave and DeleteRide set destructive to true. Every other item keeps the
     * false default.
     */
    sealed class MenuItem(val title: String, val destructive: Boolean = false) {
        /** 方案里的附加动作按钮。 */
        data class Action(val button: RallyActionButton) : MenuItem(button.title)
        data object NavMeet : MenuItem("导航去集合点")
        data object Share : MenuItem("分享")
        data object FillMeet : MenuItem("补上集合点坐标")
        data object FillEnd : MenuItem("补上目的地坐标")
        data object ResetCode : MenuItem("重置集结码")
        data object Transfer : MenuItem("转让队伍")
        data object CloseRally : MenuItem("结束集结", destructive = true)
        data object Leave : MenuItem("退出这支队", destructive = true)
        data object LinkRoute : MenuItem("关联路线")
        data object FollowMode : MenuItem("跟队模式")
        data object Block : MenuItem("拉黑")
        /** 举报约伴。 */
        data object Report : MenuItem("举报该约伴")
        /** 举报发起人。 */
        data object ReportUser : MenuItem("举报此用户")
        data object DeleteRide : MenuItem("取消约伴", destructive = true)
    }

    /** [menu] 的入参。 */
    data class MenuInput(
        val stage: RidePageStage?,
        val isOwner: Boolean,
        val plan: RallyActionBarPlan?,
        /** 可转让队伍。 */
        val canTransfer: Boolean = false,
        val hasRide: Boolean = true,
        /** 集合点坐标是否已定（已定才能导航去集合点）。 */
        val hasMeetCoord: Boolean = false,
        /** 缺集合点坐标。 */
        val missingMeetCoord: Boolean = false,
        /** 缺目的地坐标。 */
        val missingEndCoord: Boolean = false,
        /** 缺关联路线。 */
        val missingRoute: Boolean = false,
        /** 可举报 / 拉黑发起人。 */
        val canActOnInitiator: Boolean = false,
        val isOver: Boolean = false,
    )

    /** 菜单项：按阶段 / 角色平铺。 */
    fun menu(input: MenuInput): List<MenuItem> = buildList {
        when (input.stage) {
            RidePageStage.SIGNUP -> {
                if (input.hasMeetCoord) add(MenuItem.NavMeet)
                if (input.hasRide) add(MenuItem.Share)
                if (input.hasRide && input.isOwner) {
                    // In signup, LinkRoute depends only on the rally not being over, not on
                    // missingRoute. In the gathering and riding branch it is the reverse.
                    if (!input.isOver) add(MenuItem.LinkRoute)
                    if (input.missingMeetCoord) add(MenuItem.FillMeet)
                    if (input.missingEndCoord) add(MenuItem.FillEnd)
                    add(MenuItem.DeleteRide)
                } else if (input.hasRide) {
                    add(MenuItem.Report)
                    if (input.canActOnInitiator) { add(MenuItem.ReportUser); add(MenuItem.Block) }
                }
            }
            RidePageStage.GATHERING, RidePageStage.RIDING -> {
                // 主槽按钮不重复放进菜单；跟队、退出、结束与跟随动作也不进菜单
                val primary = rallyPrimary(input.stage, input.plan)
                val plan = input.plan
                if (plan != null && plan.phase != RallyPhase.PENDING) {
                    plan.extras
                        .filter { it.kind != RallyActionKind.FOLLOW_MODE && it.kind != primary?.kind
                            && it.kind != RallyActionKind.LEAVE && it.kind != RallyActionKind.CLOSE
                            && it.kind != RallyActionKind.FOLLOW }
                        .forEach { add(MenuItem.Action(it.copy(it.kind, it.title, null))) }
                    // FollowMode is offered in the menu only while GATHERING with a non-PENDING
                    // plan. During RIDING the follow key (showsFollowKey) covers it instead.
                    if (input.stage == RidePageStage.GATHERING) add(MenuItem.FollowMode)
                }
                if (input.hasRide) add(MenuItem.Share)
                if (input.isOwner) {
                    if (input.hasRide) {
                        if (input.missingRoute) add(MenuItem.LinkRoute)
                        if (input.missingMeetCoord) add(MenuItem.FillMeet)
                        if (input.missingEndCoord) add(MenuItem.FillEnd)
                    }
                    // ResetCode and CloseRally are added for the owner even when hasRide is false.
                    // Only the route and coordinate fixes depend on hasRide.
                    add(MenuItem.ResetCode)
                    if (input.canTransfer) add(MenuItem.Transfer)
                    add(MenuItem.CloseRally)
                } else {
                    // Non-owners always get Leave in these stages, whatever the plan or hasRide.
                    add(MenuItem.Leave)
                }
            }
            RidePageStage.ENDED -> {
                if (input.hasRide) add(MenuItem.Share)
            }
            // An unresolved stage (loading, disabled, failed) produces an empty menu.
            null -> Unit
        }
    }

    /**
     * 成员邀请块：仅发起人且后端支持、在集结 / 骑行阶段时有块；
     * 有要发的（pending>0）→ [InviteState.Send]，否则已发过（sent>0）→ [InviteState.Sent]，都没有 → 隐藏。
     */
    sealed interface InviteState {
        data object Hidden : InviteState
        data class Send(val n: Int) : InviteState
        data class Sent(val n: Int) : InviteState
    }

    fun invite(isOwner: Boolean, stage: RidePageStage?, pending: Int?, sent: Int?, unsupported: Boolean): InviteState =
        when {
            // Ownership and backend support are checked first, so a non-owner is Hidden even when
            // pending is positive.
            !isOwner || unsupported -> InviteState.Hidden
            stage != RidePageStage.GATHERING && stage != RidePageStage.RIDING -> InviteState.Hidden
            // pending takes priority over sent, and a null count behaves like zero. For example,
            // pending=3 and sent=5 give Send(3), while pending=null and sent=2 give Sent(2).
            pending != null && pending > 0 -> InviteState.Send(pending)
            sent != null && sent > 0 -> InviteState.Sent(sent)
            else -> InviteState.Hidden
        }

    fun inviteTitle(n: Int): String = "发给想去的 $n 人"
    fun inviteSentText(n: Int): String = "已发给想去的 $n 人"

    /**
     * 结束页事实条：集结人数 / 路线公里；都没有 → 返回空列表。
     */
    fun endedFacts(memberCount: Int?, routeKm: Double?): List<String> =
        buildList {
            // A member count of zero or null is omitted rather than shown as "0 人".
            if (memberCount != null && memberCount > 0) add("$memberCount 人")
            // The >0 check runs before rounding, so 0.4 km passes and prints "0 km", while 12.6
            // prints "13 km". Locale.US fixes the number format regardless of the device locale.
            if (routeKm != null && routeKm > 0) add(String.format(Locale.US, "%.0f km", routeKm))
        }

    /**
     * 加入行显隐：非发起人、集结进行中且非队员才显示。
     */
    fun showsJoinRow(isMine: Boolean, rallyActive: Boolean, isMember: Boolean): Boolean =
        !isMine && rallyActive && !isMember

}
