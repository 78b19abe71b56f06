package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.keepsPin

/**
 * 集结「从集合点到目的地」这一段的纯计算（发车·决策·按钮文案），本文件没有任何 UI 依赖。
 */
object RallyDeparture {
    /** 集合时间过后仍算「集合途中」的容忍窗（秒）。 */
    const val LATE_GRACE_SEC = 1800L

    /** 「我已到集合点」判定半径（米）。 */
    const val NEAR_MEET_M = 500.0

    /** 「近终点」判定半径（米）：在此范围内且未到终点时追加求助格。 */
    const val NEAR_FINISH_M = 500.0

    /** 目的地保底导航的稳定终点名（新终点由发起人写进 [RallySnapshot.finalEnd]）。 */
    const val FINAL_END_NAME = "新终点"

    /**
     * `plusNearEndHelp` appends this text after any existing note, separated by a space; when the
     * plan has no note, it becomes the whole note.
     */
    private const val NEAR_FINISH_NOTE = "名册上的「已到终点」按你导航的到达算;这一格只是让你随时能长按求助。"

    /**
     * 「集合途中」= 未发车、未结束，且集合时间未过（或过了不到 [LATE_GRACE_SEC]）；没有集合时间也算。
     */
    fun meetStage(snap: RallySnapshot): Boolean =
        !snap.departed && !snap.isEnded &&
            (snap.meetTime?.let { t -> Fmt.secondsUntil(t)?.let { it > -LATE_GRACE_SEC } } ?: true)

    /**
     * 算我离集合点多远。集合点缺坐标 → None；我的坐标缺 → Unknown。见 [MeetDistance]。
     */
    fun meetDistance(snap: RallySnapshot, myLat: Double?, myLon: Double?): MeetDistance {
        val mLat = snap.meetLat
        val mLon = snap.meetLon
        // The meeting coordinates are checked before mine, so a rally without a meeting point
        // yields None even when my own location is also missing.
        if (mLat == null || mLon == null) return MeetDistance.None
        return if (myLat == null || myLon == null) MeetDistance.Unknown
        else MeetDistance.Known(TrackMath.haversine(myLat, myLon, mLat, mLon))
    }

    /**
     * 把可跑的目的地算成导航目的地。优先关联路线，其次按导航终点（[RallySnapshot.navEndWith]）给单点目的地。
     * 都没有返回 null。
     */
    fun runTarget(snap: RallySnapshot, routeEnd: Pair<Double, Double>? = null): RunTarget? {
        // A blank routeId counts as absent. A linked route always wins over a single-point
        // destination, even when `navEndWith` could supply a point.
        val rid = snap.routeId?.takeIf { it.isNotBlank() }
        if (rid != null) return RunTarget.Route(rid)
        // When `navEndWith` gives no point there is nothing to run to, so the result is null
        // rather than a destination without coordinates.
        val (lat, lon) = snap.navEndWith(routeEnd) ?: return null
        // 目的地的名：终点名为空时用通用名。
        val end = endName(snap) ?: "目的地"
        return RunTarget.Destination(lat, lon, end)
    }

    /**
     * 按导航终点（[RallySnapshot.navEndWith]）算我离终点几米。终点或我的坐标缺一个 → null。
     */
    fun finishDistance(snap: RallySnapshot, myLat: Double?, myLon: Double?, routeEnd: Pair<Double, Double>? = null): Double? {
        // The missing-finish case is checked first, but both missing cases return the same null,
        // so callers cannot tell them apart.
        val (eLat, eLon) = snap.navEndWith(routeEnd) ?: return null
        if (myLat == null || myLon == null) return null
        return TrackMath.haversine(myLat, myLon, eLat, eLon)
    }

    /**
     * 底部行动条「现在做什么」的纯决策。
     *
     * - ENDED:[RallySnapshot.rallyState] == "ended"。行动条只读收尾,无可执行。
     * - PENDING:[RallySnapshot.needsDepartChoice],队伍已出发,选「跟上去」或退出/结束。
     * - DETACHED:[RallySnapshot.myRideState] == "detached",我自己去终点。
     * - FINISHED:已出发(或集合时间已到)且本人在名册上已 "arrived" 或 [sdkArrivedAtEnd]。
     * - TO_MEET:集合途中且离集合点超过 [NEAR_MEET_M],或位置未知且集合时间未到。
     * - DEPART:其余情况。
     *
     * @param sdkArrivedAtEnd 导航报告的「已到终点」。
     * @param finishDist 我到终点的直线米数:≤[NEAR_FINISH_M] 且本人未到终点 → 追加近终点求助格。
     * @param routeDurationS 整条路线时长(秒),写进「跑路线」副标题。
     * @param meUserId 自己的 userId,用来找自己那一行成员状态。
     * @param routeEnd 路线终点坐标,交给 [RallySnapshot.navEndWith]。
     */
    fun decide(
        snap: RallySnapshot,
        dist: MeetDistance,
        isOwner: Boolean,
        sdkArrivedAtEnd: Boolean,
        finishDist: Double? = null,
        hasMyLocation: Boolean = false,
        routeDurationS: Int? = null,
        meUserId: String? = null,
        routeEnd: Pair<Double, Double>? = null,
        myFixReachedServer: Boolean = false,
    ): RallyActionBarPlan {
        // Seconds until the meeting time, negative once it has passed; null when there is no
        // meeting time or `Fmt.secondsUntil` yields none.
        val meetIn = snap.meetTime?.let { Fmt.secondsUntil(it) }
        // 集合时间已到也按已出发算。
        val timeForward = meetIn != null && meetIn <= 0
        // With `meetIn` equal to 0 the team already counts as departed, even if nobody pressed
        // depart.
        val hasDeparted = snap.departed || timeForward
        // If no member row matches `meUserId`, `iHaveArrived` stays false and only the navigation
        // report can mark me arrived.
        val myMember = snap.members.firstOrNull { it.userId == meUserId }
        val iHaveArrived = myMember?.state == "arrived"
        // Arrival only counts after departure: a roster state of "arrived" with `meetIn` = 120 and
        // `departed` false still leaves `arrived` false.
        val arrived = hasDeparted && (iHaveArrived || sdkArrivedAtEnd)
        // Example: departed, not arrived, `finishDist` 420 ≤ 500 gives true; a null `finishDist`
        // (unknown position or finish) never does.
        val nearFinish = hasDeparted && !arrived && finishDist != null && finishDist <= NEAR_FINISH_M
        // The order of these checks is the priority. An ended rally beats a pending choice, which
        // beats detached, which beats arrived.
        if (snap.rallyState == "ended") return RallyActionBarPlan(
            RallyPhase.ENDED, "这次集结结束了", "所有人的位置共享已停止,已上报的位置已删除。",
        )
        if (snap.needsDepartChoice) {
            return RallyActionBarPlan(
                phase = RallyPhase.PENDING,
                status = "队伍已经出发",
                note = RallyCopy.pendingExplain(
                    snap.meetLat == null || snap.meetLon == null,
                    snap.atMeetPoint || snap.arrivedAtMeet,
                    myFixReachedServer,
                    snap.progressAvailable == true,
                ),
                primary = RallyActionButton(
                    kind = RallyActionKind.FOLLOW,
                    title = "跟上去",
                    sub = endName(snap)?.let { "自己跑到「$it」" } ?: "自己跑到终点",
                ),
                extras = listOf(if (isOwner) RallyActionButton(RallyActionKind.CLOSE, "结束集结") else RallyActionButton(RallyActionKind.LEAVE, "退出这支队")),
                deadline = snap.decideDeadline,
                ownerPending = isOwner,
            )
        }
        // 自己跑：只给「继续去终点」,不发车。
        if (snap.myRideState == "detached") {
            // If neither sentence applies, the joined string is empty and `ifEmpty` turns it into
            // a null note.
            val detachNote = listOfNotNull(
                if (snap.progressAvailable == true) "骑回这条路线上会自动恢复。" else null,
                if (snap.finalEnd != null) "终点已经由发起人改成他所在的位置。" else null,
            ).joinToString(" ").ifEmpty { null }
            // There is no primary button when `runTarget` finds neither a route nor an end point,
            // leaving only the status and any near-end help.
            return RallyActionBarPlan(
                phase = RallyPhase.DETACHED,
                status = "你已脱离队伍,自己去终点",
                note = detachNote,
                primary = if (runTarget(snap, routeEnd) != null) RallyActionButton(
                    RallyActionKind.NAV_END, "继续去终点", endName(snap),
                ) else null,
            ).plusNearEndHelp(nearFinish)
        }
        if (arrived) {
            // 只数共享位置的、还没到的队友(不含自己)。
            val onRoad = snap.members.count { it.state != "arrived" && it.keepsPin && it.userId != meUserId }
            val status = if (onRoad > 0) "还有 $onRoad 人在路上" else "队伍已到齐"
            return RallyActionBarPlan(
                phase = RallyPhase.FINISHED,
                status = "你已到终点 · $status",
                primary = setFinalEndButton(snap, hasMyLocation, hasDeparted),
                extras = listOf(
                    RallyActionButton(RallyActionKind.FOLLOW_MODE, "跟队模式", "看队伍 · 长按求助"),
                ),
            )
        }
        return when {
            meetStage(snap) && (
                // 离集合点 500m 以上,或位置未知且集合时间未到:去集合。
                (dist is MeetDistance.Known && dist.meters > NEAR_MEET_M) ||
                    (dist is MeetDistance.Unknown && (meetIn == null || meetIn > 0))
                ) -> toMeet(snap, (dist as? MeetDistance.Known)?.meters, hasMyLocation, hasDeparted, routeEnd)
            else -> depart(snap, dist, isOwner, hasMyLocation, hasDeparted, routeDurationS, routeEnd)
        }.plusNearEndHelp(nearFinish)
    }

    /** 近终点时在现有计划后追加「跟队模式」求助格并补一句说明;已有该格则原样返回。 */
    private fun RallyActionBarPlan.plusNearEndHelp(nearFinish: Boolean): RallyActionBarPlan {
        if (!nearFinish) return this
        // `depart` always adds a FOLLOW_MODE button, so its plans come back unchanged here; only
        // plans without that button gain the note and the button.
        if (extras.any { it.kind == RallyActionKind.FOLLOW_MODE }) return this
        return copy(
            note = listOfNotNull(note, NEAR_FINISH_NOTE).joinToString(" "),
            extras = extras + RallyActionButton(RallyActionKind.FOLLOW_MODE, "跟队模式", "看队伍 · 长按求助"),
        )
    }

    /** 去集合点这一格。 */
    private fun toMeet(snap: RallySnapshot, meters: Double?, hasMyLocation: Boolean, departed: Boolean, routeEnd: Pair<Double, Double>?): RallyActionBarPlan {
        val meetPoint = snap.meetPoint?.takeIf { it.isNotBlank() }
        val meetTime = snap.meetTime?.let { Fmt.dayTimeCn(it) }
        val phase = RallyPhase.TO_MEET
        // Metres are truncated to Int before formatting, e.g. 1234.7 becomes 1234.
        val distanceText = meters?.let { "距你约 ${Fmt.kmFine(it.toInt())}" } ?: "正在确认你的位置"
        val lead = listOfNotNull(
            meetTime?.let { "集合 $it" },
            meetPoint,
            distanceText,
        ).joinToString(" · ")
        val note = arrivedNote(snap)

        val nav = RallyActionButton(RallyActionKind.NAV_MEET, "导航去集合点", meetPoint)
        val primary = nav
        // In this plan the final-end button carries no subtitle, and it is dropped by
        // `listOfNotNull` unless `setFinalEndButton` allows it.
        val extras = listOfNotNull(
            if (runTarget(snap, routeEnd) != null) RallyActionButton(RallyActionKind.NAV_ROUTE, "直接跑路线", null) else null,
            setFinalEndButton(snap, hasMyLocation, departed, false),
        )
        return RallyActionBarPlan(phase, lead, note, primary, extras)
    }

    /** 出发这一格:开跑、跑路线或导航去集合点,外加副格。 */
    private fun depart(snap: RallySnapshot, dist: MeetDistance, isOwner: Boolean, hasMyLocation: Boolean, departed: Boolean, routeDurationS: Int?, routeEnd: Pair<Double, Double>?): RallyActionBarPlan {
        val target = runTarget(snap, routeEnd)
        val arrivedHere =
            snap.arrivedAtMeet || (dist is MeetDistance.Known && dist.meters <= NEAR_MEET_M)
        // `snap.departed` is tested first, so the later branches run only while the team has not
        // departed. The Known-distance branch is reached only with distance > `NEAR_MEET_M`,
        // because ≤ 500 makes `arrivedHere` true. The last branch uses the derived `departed`
        // flag, which also covers a passed meeting time.
        val lead = if (snap.departed) "队伍已出发"
            else if (arrivedHere) "你已在集合点" +
                // 有人数才补一句。
                (if (snap.departed) "" else partialTally(snap)?.let { " · $it" } ?: "")
            else if (dist is MeetDistance.Known)
                "集合时间已过 · 距集合点约 ${Fmt.kmFine(dist.meters.toInt())}${partialTally(snap)?.let { " · $it" } ?: ""}"
            else
                (if (departed) "集合时间已过" else "准备出发") +
                    (if (snap.departed) "" else partialTally(snap)?.let { " · $it" } ?: "")

        val phase = RallyPhase.DEPART
        // 已出发但自己仍是 gathering:没有共享位置,无法判断是否到过集合点。
        val note = if (snap.departed && snap.myRideState == "gathering")
            "你没有共享位置,无法判断你是否已到集合点。" else
            missingNote(snap, dist, isOwner, target, arrivedHere)
        val startButton =
            if (snap.canDepart) RallyActionButton(RallyActionKind.DEPART, "开跑", departSubtitle(snap))
            else if (target != null) RallyActionButton(RallyActionKind.NAV_ROUTE, "跑路线", runSubtitle(snap, routeDurationS))
            else if (!arrivedHere && dist !is MeetDistance.None) RallyActionButton(RallyActionKind.NAV_MEET, "导航去集合点", snap.meetPoint?.takeIf { it.isNotBlank() })
            else null
        val primary = startButton
        val extras = buildList {
            // A departing owner with a target can also navigate alone without starting the team;
            // in every other case the slot goes to the final-end button, if allowed.
            if (snap.canDepart && target != null) add(RallyActionButton(RallyActionKind.NAV_ROUTE, "只导航我自己 · 不发车"))
            else setFinalEndButton(snap, hasMyLocation, departed, false)?.let { add(it) }
            // This skips adding a second meeting-navigation button when the primary already is
            // one, and omits it when there are no meeting coordinates.
            if (dist !is MeetDistance.None && primary?.kind != RallyActionKind.NAV_MEET)
                add(RallyActionButton(RallyActionKind.NAV_MEET, "导航去集合点"))
            add(RallyActionButton(RallyActionKind.FOLLOW_MODE, "跟队骑 · 不用导航"))
        }
        return RallyActionBarPlan(phase, lead, note, primary, extras)
    }

    /** 「就到这儿」:可设终点、已出发且有我的位置时才给。 */
    private fun setFinalEndButton(snap: RallySnapshot, hasMyLocation: Boolean, departed: Boolean, subtitled: Boolean = true): RallyActionButton? {
        val frozen = snap.canSetFinalEnd
        // The button needs all three: the snapshot allows a final end, the rally counts as
        // departed, and my location is available.
        return if (frozen && departed && hasMyLocation) RallyActionButton(
            kind = RallyActionKind.SET_FINAL_END,
            title = "就到这儿",
            sub = if (subtitled) "把终点定在你现在的位置" else null,
        ) else null
    }

    /** 「开跑」副标题:按集合点到达人数说明按下后会怎样。 */
    private fun departSubtitle(snap: RallySnapshot): String {
        // Missing meeting coordinates are checked before the tally, so the tally is ignored in
        // that case.
        if (snap.meetLat == null || snap.meetLon == null) return "没有集合点坐标 · 在共享的人直接进导航"
        val tally = snap.meetTally
        val arrived = tally.arrived
        if (arrived == null || tally.judged <= 0) return "在集合点的人自动进导航,没到的人可以选跟上来"
        // Example: judged 6, arrived 4 gives waiting 2. The clamp keeps waiting at 0 if arrived
        // ever exceeds judged.
        val waiting = (tally.judged - arrived).coerceAtLeast(0)
        if (waiting > 0) return RallyCopy.departSubWaiting(arrived, waiting)
        // With nobody waiting but some members not sharing, the text speaks only for those sharing
        // a location rather than the whole team.
        if (tally.unshared > 0) return "共享位置的人都到了,按下就出发"
        return "全队都到了,按下就出发"
    }

    /** 集合点的人数短句,取不到给 null。 */
    private fun partialTally(snap: RallySnapshot): String? = RallyCopy.tally(snap.meetTally)

    /** 集合途中的到达人数提示;没有人数或队伍不足两人时给 null。 */
    private fun arrivedNote(snap: RallySnapshot): String? {
        val arrived = snap.meetTally.arrived ?: return null
        // A solo rally gets no count note, even when an arrival number exists.
        if (snap.members.size < 2) return null
        return "已有 $arrived 人确认到达集合点。"
    }

    /** 「跑路线」副标题:「集合点 → 终点 · 距离 · 时长」,没有路线距离时给 null。 */
    private fun runSubtitle(snap: RallySnapshot, durationS: Int?): String? {
        // A non-positive or missing distance drops the whole subtitle. For example, 12.5 km is
        // passed on as 12500 metres.
        val km = snap.routeDistanceKm?.takeIf { it > 0 } ?: return null
        val meetPoint = snap.meetPoint?.takeIf { it.isNotBlank() }
        val dest = endName(snap)
        return listOfNotNull(
            if (meetPoint != null && dest != null) "$meetPoint → $dest" else null,
            Fmt.kmFine((km * 1000).toInt()),
            durationS?.takeIf { it > 0 }?.let { Fmt.duration(it) },
        ).joinToString(" · ")
    }

    /**
     * A moved final end always shows the fixed `FINAL_END_NAME`, taking precedence over the
     * original end point's name; a blank end point gives null.
     */
    private fun endName(snap: RallySnapshot): String? = when {
        snap.finalEnd != null -> FINAL_END_NAME
        snap.endPoint.isNullOrBlank().not() -> snap.endPoint
        else -> null
    }

    /**
     * 缺集合点坐标或缺可跑目标时的说明:发起人与队员要做的事不同,分开说。
     */
    private fun missingNote(snap: RallySnapshot, dist: MeetDistance, isOwner: Boolean, runTarget: RunTarget?, arrivedHere: Boolean): String? {
        val noMeet = dist is MeetDistance.None
        val noRun = runTarget == null
        // Before departure the hint asks for a route; after departure it asks for a destination
        // only when the end point has a name; otherwise it adds nothing.
        val endHint = when {
            !snap.departed -> "在右上「⋯」里补上一条路线。"
            snap.endPoint.isNullOrBlank().not() -> "在右上「⋯」里补上目的地。"
            else -> ""
        }
        // The owner's message includes the hint because the owner can act on it; members are told
        // the navigation will appear once the owner adds it.
        if (noMeet && noRun) {
            return if (isOwner) ("这条约伴既没有集合点坐标、也没有关联路线或目的地坐标,所以给不出导航。" + endHint).trimEnd()
            else "这条约伴既没有集合点坐标、也没有关联路线,所以这里给不出导航 —— 发起人补上之后会自动出现。"
        }
        if (noRun) {
            return if (isOwner) ("没有关联路线,所以没有「跑路线」。" + endHint).trimEnd()
            else if (!arrivedHere) "这支队还没有关联路线,所以没有「跑路线」—— 只能先导航去集合点。"
            else if (snap.departed) "这支队还没有关联路线,所以没有「跑路线」—— 可以请发起人补上目的地。"
            else "这支队还没有关联路线,所以没有「跑路线」—— 可以请发起人补一条。"
        }
        // A run target exists, so nothing is missing worth explaining, even if the meeting point
        // has no coordinates.
        return null
    }
}
