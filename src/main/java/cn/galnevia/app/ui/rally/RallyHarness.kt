/*
 * Builds fake rally members and RallySnapshot values for previews and debug entry points. member()
 * and snapshot() are the base factories, and every other builder composes them and then adjusts
 * the result with copy(). actionSnapshot maps a kind string to a scenario: fix1008Snapshot is
 * tried first, and it sends the pending kinds on to pendingSnapshot; otherwise
 * genericActionSnapshot builds the scenario and serverNote adds a hint derived from the finished
 * snapshot. All times are offsets from OffsetDateTime.now() taken at call time, so two calls never
 * give identical timestamp strings.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.withoutCoords
import java.time.OffsetDateTime

/** 集结态测试工具:为预览与调试入口构造成员列表和集结快照。 */
object RallyHarness {

    /** 12 个途经点的演示折线(经度,纬度 对),以 ";" 分隔。 */
    val demoPolyline: String =
        listOf(120.06 to 30.28, 119.92 to 30.24, 119.78 to 30.21, 119.61 to 30.19, 119.44 to 30.16,
            119.28 to 30.09, 119.10 to 30.02, 118.95 to 29.96, 118.86 to 29.92, 118.74 to 30.13,
            118.68 to 30.05, 118.60 to 29.98)
            .joinToString(";") { (lng, lat) -> "$lng,$lat" }

    /**
     * The meet point (119.44, 30.16) is the fifth pair of demoPolyline. The end point shares the
     * last pair's longitude but not its latitude.
     */
    private const val END_LAT = 30.07
    private const val END_LON = 118.60
    private const val MEET_LAT = 30.16
    private const val MEET_LON = 119.44
    /** 改动后的终点。 */
    private const val FINAL_LAT = 30.115
    /**
     * Read only when endMovedKind(kind) is true, where it fills finalEndLat/finalEndLon and leaves
     * endLat/endLon at the original end.
     */
    private const val FINAL_LON = 118.60
    /**
     * member() clears lat/lon for either state, and invisible() maps non-sharing members onto one
     * of them. The separate sharing flag is never checked against the state, so callers pass both.
     */
    private const val NOT_SHARING = "not_sharing"
    private const val STOPPED_SHARING = "stopped_sharing"

    /** 集结点正北 km 公里处的位置(1° 纬度按 111.3 km 计)。 */
    private fun awayFromMeet(km: Double): Pair<Double, Double> =
        MEET_LAT + km / 111.3 to MEET_LON

    /** 本设备为发起人的场景。 */
    private fun ownerKind(kind: String) = kind in setOf("owner", "departconfirm", "pendingowner", "ownerfinalend", "finalendconfirm", "finalendconfirmlast", "transferpick", "loopowner", "tomeetfinalend")
    /** 终点已被改动的场景。 */
    private fun endMovedKind(kind: String) = kind in setOf("endmoved", "endmovedarrived")

    /**
     * Speed 52 and heading 90 are fixed for every member. locationAccuracy is 1800 m when coarse
     * and 12 m otherwise. needsHelpNow is either true or null, never false. behindKm is derived as
     * half of behindMin, so behindMin 6.0 gives behindKm 3.0.
     */
    fun member(
        id: String,
        name: String,
        state: String,
        ago: Int? = 8,
        role: String = "member",
        progressKm: Double? = null,
        behindMin: Double? = null,
        behind: Boolean? = null,
        coarse: Boolean = false,
        battery: Int? = null,
        sharing: Boolean = true,
        needsHelp: Boolean = false,
        level: Int = 3,
        levelTitle: String = "熟路",
        isMember: Boolean = false,
        lat: Double = 30.13,
        lon: Double = 118.74,
    ): RallyMember {
        // 未共享 / 已停止共享的成员不带坐标
        val located = state != NOT_SHARING && state != STOPPED_SHARING
        // Coordinates depend only on state: a member passed sharing = false with state "riding"
        // still gets its lat/lon.
        return RallyMember(
            userId = id, nickname = name, socialLevel = level, socialLevelTitle = levelTitle,
            isMember = isMember, role = role, state = state,
            sharing = sharing, lowPrecision = coarse,
            needsHelpNow = if (needsHelp) true else null,
            ageSec = ago, battery = battery,
            lat = if (located) lat else null,
            lon = if (located) lon else null,
            speed = 52.0, heading = 90.0,
            locationAccuracy = if (coarse) 1800.0 else 12.0,
            progressKm = progressKm,
            behindKm = behindMin?.let { it * 0.5 },
            behindMin = behindMin, behindAvg = behind,
        )
    }

    /**
     * meetAt is now plus meetOffsetMin, so the default -40 puts the meeting 40 minutes in the past
     * and a positive value puts it in the future. expiresAt is always 11 hours ahead. routeId is
     * null exactly when routeKm is null. arrivedCount counts members whose state is "arrived".
     */
    fun snapshot(
        members: List<RallyMember>,
        state: String = "riding",
        code: String? = "L5NZPJ",
        routeKm: Double? = 131.0,
        progressAvailable: Boolean = true,
        teamSplit: Boolean = false,
        splitGapKm: Double? = null,
        meetOffsetMin: Long = -40L,
    ): RallySnapshot = RallySnapshot(
        rallyState = state,
        memberLimit = 10,
        progressAvailable = progressAvailable,
        routeId = if (routeKm == null) null else "r_1001",
        routeKm = routeKm,
        meetPlaceLabel = "杭州西溪",
        endPlaceLabel = "绩溪",
        meetAt = OffsetDateTime.now().plusMinutes(meetOffsetMin).toString(),
        expiresAt = OffsetDateTime.now().plusHours(11).toString(),
        arrivedCount = members.count { it.state == "arrived" },
        teamSplit = teamSplit,
        splitGapKm = splitGapKm,
        members = members,
        code = code,
        notOpened = state == "not_opened",
    )

    /**
     * The local member gets NOT_SHARING, so member() drops its coordinates. The others stay
     * "riding" and sharing, but copy() blanks their location, speed, heading, accuracy and
     * progress, so they are sharing with no data yet.
     */
    fun notSharingMembers(includeOthers: Boolean = true): List<RallyMember> = buildList {
        add(member("me", "老张", NOT_SHARING, ago = null, role = "initiator", sharing = false))
        if (includeOthers) {
            add(member("a", "阿杰", "riding", ago = null, sharing = true).copy(
                lat = null, lon = null, speed = null, heading = null, locationAccuracy = null, progressKm = null,
            ))
            add(member("b", "老王", "riding", ago = null, sharing = true).copy(
                lat = null, lon = null, speed = null, heading = null, locationAccuracy = null, progressKm = null,
            ))
        }
    }

    /**
     * withRoute = false removes routeKm and routeId and sets progressAvailable false. The meeting
     * is 60 minutes ahead, and the meet coordinates are added after snapshot().
     */
    fun gatherSnapshot(members: List<RallyMember>, withRoute: Boolean): RallySnapshot =
        snapshot(members, routeKm = if (withRoute) 131.0 else null, progressAvailable = withRoute, meetOffsetMin = 60L)
            .copy(meetLat = MEET_LAT, meetLon = MEET_LON)

    /**
     * Two located riders plus two non-sharing members, whose positions member() discards.
     */
    fun gatherPartialMembers(): List<RallyMember> = listOf(
        member("me", "老张", "riding", 3, "initiator", lat = 30.14, lon = 119.4),
        member("a", "阿杰", NOT_SHARING, ago = null, sharing = false),
        member("b", "老王", NOT_SHARING, ago = null, sharing = false),
        member("c", "小林", "riding", 8, lat = 30.2, lon = 119.5),
    )

    /**
     * 动作层测试快照:先查固定回放场景,否则按 kind 合成通用场景,并补上服务端提示文案。
     */
    fun actionSnapshot(kind: String): RallySnapshot {
        // A fixed scenario is returned as built; only the generic path gets serverNote applied
        // here.
        fix1008Snapshot(kind)?.let { return it }
        val snap = genericActionSnapshot(kind)
        // The note is computed last because serverNote reads departed, myRideState, members and
        // the deadlines from the completed snapshot.
        return snap.copy(serverNote = serverNote(snap))
    }

    private fun genericActionSnapshot(kind: String): RallySnapshot {
        val noMeet = kind == "nomeet"
        val noRoute = kind == "noroute"
        val loop = kind == "loopowner" || kind == "loopmember"
        // Five kinds count as pending. "transferaskpending" is both pending and transferAsk, so it
        // takes the pending branches below as well as the transfer fields.
        val pending = kind == "pending" || kind == "pendingnodl" || kind == "pendingowner" ||
            kind == "transferaskpending" || kind == "pendinglast"
        val transferAsk = kind == "transferask" || kind == "transferaskpending" || kind == "transferaskexpired"
        // "12 km away" is due north of the meet point (about 30.268, 119.44). The default is
        // 0.00013° north of the meet point, roughly 14 m at 111.3 km per degree.
        val (myLat, myLon) = when (kind) {
            "transferpick", "finalendconfirm", "departedgrace", "pending", "far", "late", "pendingowner",
            "tomeetfinalend", "ownerfinalend", "departconfirm", "detached", "pendinglast", "pendingnodl",
            "finalendconfirmlast", "transferaskpending", "endmoved" -> awayFromMeet(12.0)
            "helpfallback", "nearendtomeet" -> 30.0727 to END_LON
            "endmovedarrived" -> END_LAT to END_LON
            else -> 30.16013 to MEET_LON
        }
        // Only these two kinds mark the local member arrived; "finish" also sets progress to 131,
        // the full default routeKm.
        val myState = if (kind == "finish" || kind == "endmovedarrived") "arrived" else "riding"
        val me = member("me", "老张", myState, 3, if (ownerKind(kind)) "initiator" else "member",
            progressKm = if (kind == "finish") 131.0 else 24.0, lat = myLat, lon = myLon)
        // Branch order matters: pending wins over everything, so "pendingowner" is "pending" even
        // though ownerKind also matches it.
        val meRideState = when {
            pending -> "pending"
            kind == "detached" -> "detached"
            kind in setOf("owner", "near", "far", "late", "waiting", "nomeet", "noroute", "tomeetfinalend") || loop -> "gathering"
            else -> "riding"
        }
        // For "waiting", only the local member loses coordinates, and its state stays "riding".
        // The atMeet flags set here on members a–c are later overridden when pending applies
        // invisible().
        var list = listOf(
            (if (kind == "waiting") me.copy(lat = null, lon = null) else me).copy(
                rideState = meRideState,
                atMeet = kind == "near" || kind == "owner" || loop,
            ),
            member("a", "阿杰", "riding", 5, if (transferAsk) "initiator" else "member", progressKm = 40.0,
                lat = 30.19, lon = 119.61).copy(atMeet = true),
            member("b", "老王", "riding", 6, progressKm = 31.0, lat = 30.21, lon = 119.78).copy(atMeet = true),
            member("c", "小林", "riding", 9, progressKm = 22.0, lat = 30.24, lon = 119.92).copy(atMeet = true),
            member("d", "阿强", "riding", 12, progressKm = 18.0, lat = 30.28, lon = 120.06),
        )
        // Strips coordinates from every member, not only the local one.
        if (kind == "detached") {
            list = list.map { withoutCoords(it) }
        }
        // Replaces each member with its invisible() form, so sharing members become "riding" with
        // no coordinates, atMeet false and ageSec null.
        if (pending) {
            list = list.map { invisible(it) }
        }
        // The list starts with 5 members, so indices 5 to 29 add 25 members named from "队友 6"
        // upward; index 9 gets the long nickname with escaped characters.
        if (kind == "transferpick") {
            // 补足到 30 人,其中一位使用超长昵称
            list = list + (list.size until 30).map { i ->
                member("m$i", if (i == 9) "阿杰\uD83C\uDFCD\uFE0F大明山摩托车俱乐部会长" else "队友 ${i + 1}",
                    "riding", 8, progressKm = 20.0, lat = 30.2, lon = 119.9)
            }
        }
        // These kinds model a meeting that started 40 minutes ago; see meetOffsetMin below.
        val lateStart = kind in setOf("late", "endmoved", "endmovedarrived", "ownerfinalend", "finalendconfirm",
            "finalendconfirmlast", "transferpick", "helpfallback", "navarrived")
        // The first match wins, so lateStart and loop kinds take -40 even if another branch would
        // match. Pending kinds meet 5 minutes ago, and anything unlisted meets 25 minutes ahead.
        val meetOffsetMin = when {
            lateStart || loop -> -40L
            kind == "nearendtomeet" || kind == "tomeetfinalend" || kind == "departedgrace" -> -10L
            pending -> -5L
            else -> 25L
        }
        // Stamped kinds get lastUpdateAt two minutes in the past; all others leave it null.
        val stamped = pending || kind == "detached" || kind == "finish" || lateStart || transferAsk ||
            kind == "departedgrace"
        val base = snapshot(list, routeKm = if (!noRoute) 131.0 else null, progressAvailable = !noRoute,
            meetOffsetMin = meetOffsetMin)
        // Deadlines are seconds from now: 572, 418 or 50. serverNote treats under 60 s left as no
        // longer fresh.
        val decideDeadline = when (kind) {
            "pending", "transferaskpending" -> OffsetDateTime.now().plusSeconds(572).toString()
            "pendingowner" -> OffsetDateTime.now().plusSeconds(418).toString()
            "pendinglast" -> OffsetDateTime.now().plusSeconds(50).toString()
            else -> null
        }
        // The expired case puts the expiry 20 s in the past; other transfer asks expire 7 min 12 s
        // ahead.
        val transferExpiresAt = when {
            kind == "transferaskexpired" -> OffsetDateTime.now().minusSeconds(20).toString()
            transferAsk -> OffsetDateTime.now().plusMinutes(7).plusSeconds(12).toString()
            else -> null
        }
        // rallyState is forced to "riding" unless the kind is "ended", overriding the snapshot()
        // argument. Loop kinds put the end at the meet point and label.
        return base.copy(
            rallyState = if (kind == "ended") "ended" else "riding",
            meetLat = if (!noMeet) MEET_LAT else null,
            meetLon = if (!noMeet) MEET_LON else null,
            endPlaceLabel = if (noRoute) null else if (loop) "杭州西溪" else "绩溪",
            endLat = if (noRoute) null else if (loop) MEET_LAT else END_LAT,
            endLon = if (noRoute) null else if (loop) MEET_LON else END_LON,
            lastUpdateAt = if (stamped) OffsetDateTime.now().minusMinutes(2).toString() else null,
            myRideState = when {
                // The snapshot-level myRideState is worked out separately from the member's
                // rideState, so the two can differ. For example, "arrive" gives the member
                // "riding" but the snapshot "gathering".
                pending -> "pending"
                kind == "detached" -> "detached"
                kind == "finish" || lateStart || transferAsk || kind == "departedgrace" -> "riding"
                else -> "gathering"
            },
            departed = kind == "owner" || kind == "departconfirm" || kind == "loopowner",
            atMeetPoint = kind == "arrive",
            checkpointFromServer = kind == "near" || kind == "owner" || loop,
            checkpointPassedCount = if (kind in setOf("near", "owner", "far", "arrive") || loop) 4 else 0,
            pending = pending,
            decideDeadline = decideDeadline,
            finalEndLat = if (endMovedKind(kind)) FINAL_LAT else null,
            finalEndLon = if (endMovedKind(kind)) FINAL_LON else null,
            endMovedAt = if (endMovedKind(kind)) OffsetDateTime.now().minusMinutes(2).toString() else null,
            finalEndChancesLeft = if (kind == "finalendconfirmlast") 1 else if (ownerKind(kind)) 2 else 0,
            isOwner = ownerKind(kind),
            transferToUserId = if (transferAsk) "me" else null,
            transferToName = if (transferAsk) "老张" else null,
            transferExpiresAt = transferExpiresAt,
            transferAsked = transferAsk,
            canTransfer = ownerKind(kind),
        )
    }

    /** 固定回放场景;不认识的 kind 返回 null。 */
    private fun fix1008Snapshot(kind: String): RallySnapshot? {
        // deviationKm is forced to null for NOT_SHARING members, and member() has already dropped
        // their coordinates, so pos only matters for located states.
        fun m(id: String, name: String, state: String, ago: Int?, pos: Pair<Double, Double>, sharing: Boolean = true, atMeet: Boolean = false, deviationKm: Double? = null, coarse: Boolean = false, role: String = "member"): RallyMember =
            member(id, name, state, ago, role, coarse = coarse, sharing = sharing, lat = pos.first, lon = pos.second).copy(
                atMeet = atMeet,
                deviationKm = if (state == NOT_SHARING) null else deviationKm,
            )
        // Every fixed scenario shares this meet/end geometry; individual cases may clear it
        // afterwards, as the depart-no-meet cases do.
        fun base(members: List<RallyMember>, meetOffsetMin: Long): RallySnapshot =
            snapshot(members, meetOffsetMin = meetOffsetMin).copy(
                meetLat = MEET_LAT, meetLon = MEET_LON, endPlaceLabel = "绩溪",
                endLat = END_LAT, endLon = END_LON,
            )
        // Same near-meet point as the generic default, about 14 m north of MEET_LAT.
        val meet = 30.16013 to MEET_LON
        // Works out to about (30.2678, 119.44): 12 / 111.3 ≈ 0.1078° north of the meet point.
        val far = awayFromMeet(12.0)
        // Shared roster reused by several cases: three located riders and one non-sharing member.
        val a = m("a", "阿杰", "riding", 5, 30.19 to 119.61, atMeet = true, deviationKm = 0.1)
        val b = m("b", "老王", "riding", 6, 30.21 to 119.78, atMeet = true, deviationKm = 0.0)
        val c = m("c", "小林", "riding", 9, 30.24 to 119.92, deviationKm = 1.2)
        val d = m("d", "大鹏", NOT_SHARING, null, meet, sharing = false)
        val members = listOf(a, b, c, d)
        val lastUpdateAt = OffsetDateTime.now().minusMinutes(2).toString()
        // Any unlisted kind returns null, which sends actionSnapshot on to the generic builder.
        return when (kind) {
            "pendingneutral", "pendingonroute", "pendingnofix", "pendingatmeet", "pendinghiddenroster", "pendinghidden", "pendingnogeom", "pendingnomeet" -> pendingSnapshot(kind)
            "barunshared" -> {
                // The local member is prepended as non-sharing, and "d" is swapped for a sharing
                // rider. invisible() then hides every position, leaving states "riding" or
                // NOT_SHARING.
                val all = (listOf(m("me", "老张", NOT_SHARING, null, meet, sharing = false)) +
                    members.dropLast(1) + m("d", "大鹏", "riding", 12, 30.28 to 120.06))
                    .map { invisible(it) }
                // The note is derived here because this branch bypasses the serverNote step in
                // actionSnapshot.
                val snap = base(all, -10L).copy(lastUpdateAt = lastUpdateAt, myRideState = "gathering")
                snap.copy(serverNote = serverNote(snap))
            }
            "barmixed" -> {
                // The local member is the only located one, "stopped" at the meet point. The
                // filter applies withoutCoords only to members whose sharing is false.
                val all = listOf(
                    m("me", "老张", "stopped", 3, meet, atMeet = true, deviationKm = 0.0),
                    m("a", "阿杰", NOT_SHARING, null, meet, sharing = false),
                    m("b", "老王", NOT_SHARING, null, meet, sharing = false),
                    m("c", "小林", NOT_SHARING, null, meet, sharing = false),
                ).map { if (it.sharing) it else withoutCoords(it) }
                // The meeting is 5 minutes past, and the local member is at the meet point with
                // one checkpoint passed.
                base(all, -5L).copy(
                    atMeetPoint = true, checkpointFromServer = true, checkpointPassedCount = 1,
                )
            }
            "departnomeetlate", "departnomeet" -> {
                val all = listOf(
                    m("me", "老张", "riding", 3, meet, role = "initiator"),
                    m("a", "阿杰", "riding", 5, 30.19 to 119.61),
                    m("b", "老王", "riding", 6, 30.21 to 119.78),
                    m("d", "大鹏", NOT_SHARING, null, meet, sharing = false),
                )
                // The late variant moves the meeting 40 minutes into the past instead of 5. Both
                // clear the meet coordinates that base() just set.
                base(all, if (kind == "departnomeetlate") -40L else -5L).copy(
                    meetLat = null, meetLon = null, departed = true,
                )
            }
            "gather", "gatherroster" -> {
                // Everyone except the member at the meet point is off route with a deviation.
                // Member "b" is coarse, so its accuracy is 1800 m.
                val all = listOf(
                    m("me", "老张", "off_route", 4, far, deviationKm = 11.7, role = "initiator"),
                    m("a", "阿杰", "stopped", 20, meet, atMeet = true, deviationKm = 0.1),
                    m("b", "老王", "off_route", 35, 30.17 to 119.45, deviationKm = 1.6, coarse = true),
                    m("c", "小林", "off_route", 12, 30.27 to MEET_LON, deviationKm = 12.4),
                    m("d", "大鹏", NOT_SHARING, null, meet, sharing = false),
                )
                base(all, 25L).copy(checkpointPassedCount = 1)
            }
            "departunshared", "departmixed" -> {
                val mixed = kind == "departmixed"
                // mixed decides at once whether the local member shares, is located, is at the
                // meet point and has a zero deviation.
                val me = m("me", "老张", if (mixed) "riding" else NOT_SHARING, if (mixed) 3 else null, meet, sharing = mixed, atMeet = mixed, deviationKm = if (mixed) 0.0 else null, role = "initiator")
                val all0 = listOf(me) + members
                // In the unshared variant, withoutCoords is applied to every member, including the
                // sharing riders.
                val all = if (mixed) all0 else all0.map { withoutCoords(it) }
                base(all, -5L).copy(
                    departed = true, atMeetPoint = mixed, checkpointFromServer = mixed,
                    checkpointPassedCount = if (mixed) 3 else 0,
                )
            }
            "barlate" -> base(listOf(
                m("me", "老张", "riding", 3, far),
                m("a", "阿杰", "riding", 5, 30.19 to 119.61, atMeet = true),
                m("b", "老王", "riding", 6, 30.21 to 119.78, atMeet = true),
                m("c", "小林", "riding", 9, 30.24 to 119.92, atMeet = true),
                m("d", "大鹏", "riding", 12, 30.28 to 120.06),
            ), -50L).copy(checkpointPassedCount = 4)
            else -> null
        }
    }

    /**
     * Every member starts "riding" and is then passed through invisible(), so states stay "riding"
     * and atMeet ends up false. Only the local member also carries rideState "pending".
     */
    private fun pendingSnapshot(kind: String): RallySnapshot {
        fun m(id: String, name: String, ago: Int?, pos: Pair<Double, Double>, atMeet: Boolean = false): RallyMember =
            member(id, name, "riding", ago, lat = pos.first, lon = pos.second).copy(atMeet = atMeet)
        val far = awayFromMeet(12.0)
        val meet = 30.16013 to MEET_LON
        val exactMeet = kind == "pendingatmeet"
        val noFix = kind == "pendingnofix"
        val members = listOf(
            m("me", "老张", if (noFix) null else 3, if (exactMeet) meet else far).copy(rideState = "pending"),
            m("a", "阿杰", 5, 30.19 to 119.61, true),
            m("b", "老王", 6, 30.21 to 119.78, true),
            m("c", "小林", 9, 30.24 to 119.92, true),
            m("d", "大鹏", 12, 30.28 to 120.06),
        ).map { invisible(it) }
        // The deadline in seconds drives the note. For "pendingneutral", 50 s left is under the 60
        // s cutoff, so fresh is false and the note is NEUTRAL, not ON_ROUTE.
        val deadlineSec = when (kind) { "pendingneutral" -> 50L; "pendingnogeom" -> 95L; "pendingnofix" -> 545L; else -> 572L }
        val onRoute = kind == "pendingonroute" || kind == "pendingneutral"
        val noGeom = kind == "pendingnogeom"
        // "pendingnogeom" removes the route and progress; with the meet point still set and
        // atMeetPoint false, serverNote returns FAR_FROM_MEET.
        val snap = snapshot(members, meetOffsetMin = -5L).copy(
            progressAvailable = !noGeom,
            routeId = if (noGeom) null else "r_1001",
            routeKm = if (noGeom) null else 131.0,
            meetLat = if (kind == "pendingnomeet") null else MEET_LAT,
            meetLon = if (kind == "pendingnomeet") null else MEET_LON,
            endPlaceLabel = "绩溪", endLat = END_LAT, endLon = END_LON,
            lastUpdateAt = OffsetDateTime.now().minusMinutes(2).toString(),
            myRideState = "pending",
            departed = true,
            atMeetPoint = exactMeet,
            checkpointPassedCount = 0,
            pending = true,
            decideDeadline = OffsetDateTime.now().plusSeconds(deadlineSec).toString(),
        )
        // Unlike the other paths, this one passes explicit facts. "pendingnofix" yields NO_FIX,
        // and "pendingatmeet" (fresh, 480 s of meet window left) yields AT_MEET.
        return snap.copy(
            serverNote = serverNote(snap, NoteFacts(hasFix = !noFix, nearRoute = onRoute, onRouteTimer = onRoute)),
        )
    }

    /** 按本设备状态推导"无法查看队员位置"的提示文案;未出发、已结束或正在骑行时为 null。 */
    internal fun serverNote(snap: RallySnapshot, facts: NoteFacts = NoteFacts(), departedAgoSec: Long = 120L): String? {
        // Gives no note unless the team has departed, the rally has not ended, and the local ride
        // state is something other than "riding".
        if (!snap.departed || snap.rallyState == "ended" || snap.myRideState == "riding") {
            return null
        }
        // waiting enables the deadline cutoff and the meet-window check.
        val waiting = snap.myRideState == "pending" || snap.myRideState == "gathering"
        // facts.sharing wins when set. Otherwise the member with userId "me" decides, and if there
        // is no such member, sharing is assumed true.
        val sharing = facts.sharing ?: (snap.members.firstOrNull { it.userId == "me" }?.sharing ?: true)
        if (!sharing) {
            return ServerNote.NOT_SHARING
        }
        if (!facts.hasFix) {
            return ServerNote.NO_FIX
        }
        // Null when there is no deadline, which keeps decideOpen true.
        val decideLeft = snap.decideDeadline?.let { Fmt.secondsUntil(it) }
        // 决策剩余不足 1 分钟时不再视为新鲜
        val decideOpen = !(waiting && decideLeft != null && decideLeft < 60L)
        // Both the caller's freshness and an open decision window are needed.
        val fresh = facts.fresh && decideOpen
        // progressAvailable must be exactly true; null counts as false.
        val nearRoute = snap.progressAvailable == true && facts.nearRoute
        val meetCheck = waiting && snap.meetLat != null && snap.meetLon != null
        // 出发后 10 分钟内仍可在集合点等待
        val meetLeftSec = if (meetCheck) 600 - departedAgoSec else -1L
        // With the default departedAgoSec of 120, 480 s are left and the window is open. At 600 or
        // more seconds since departure, the left value goes negative and the window closes.
        val meetWindow = meetCheck && meetLeftSec >= 0L
        // AT_MEET also needs at least 60 s of window. For example, departedAgoSec 560 leaves 40 s,
        // so the window is open but this check fails and evaluation falls through.
        if (meetWindow && snap.atMeetPoint && fresh && meetLeftSec >= 60L) {
            return ServerNote.AT_MEET
        }
        // The checks run in fixed priority: at meet, on route, near route, far from meet, no
        // route, then off route.
        if (fresh && nearRoute && facts.onRouteTimer) {
            return ServerNote.ON_ROUTE
        }
        if (nearRoute) {
            return ServerNote.NEUTRAL
        }
        // Only reached when not near the route, so FAR_FROM_MEET never hides a route-based note.
        if (meetWindow && !snap.atMeetPoint) {
            return ServerNote.FAR_FROM_MEET
        }
        if (snap.progressAvailable != true) {
            return ServerNote.NO_ROUTE
        }
        // Fallback when a route exists but the local member is neither near it nor inside the meet
        // window.
        return ServerNote.OFF_ROUTE
    }

    /**
     * Sharing members become "riding" whatever their earlier state. Non-sharing members keep
     * STOPPED_SHARING if they had it, and everyone else becomes NOT_SHARING.
     */
    private fun invisible(m: RallyMember): RallyMember {
        val state = when { m.sharing -> "riding"; m.state == STOPPED_SHARING -> STOPPED_SHARING; else -> NOT_SHARING }
        return withoutCoords(m).copy(state = state, atMeet = false, ageSec = null)
    }

    /**
     * A getter, so each read rebuilds the list with one member per display state, from riding,
     * lost and offline through to both non-sharing states.
     */
    val allStates: List<RallyMember> get() = listOf(
        member("me", "老张", "riding", 3, "initiator", progressKm = 40.0, lat = 30.16, lon = 119.44),
        member("a", "阿杰", "lost", 840, progressKm = 22.0, level = 5, levelTitle = "引路人", isMember = true,
            lat = 30.21, lon = 119.78),
        member("b", "老王", "offline", 240, progressKm = 31.0, battery = 12, level = 1, levelTitle = "",
            isMember = true, lat = 30.19, lon = 119.61),
        member("c", "小林", "off_route", 20, progressKm = 55.0, lat = 30.00, lon = 119.20),
        member("d", "阿强", "riding", 9, progressKm = 24.0, behindMin = 6.0, behind = true, needsHelp = true,
            lat = 30.20, lon = 119.70),
        member("e", "大鹏", "stopped", 65, progressKm = 41.0, coarse = true, lat = 30.09, lon = 119.28),
        member("f", "小周", "arrived", 12, progressKm = 131.0, lat = 29.98, lon = 118.60),
        member("g", "阿聪", NOT_SHARING, ago = null, sharing = false),
        member("h", "阿伟", STOPPED_SHARING, ago = null, sharing = false),
    )

    /**
     * Inputs that serverNote cannot read from the snapshot. With the defaults, there is a fix and
     * the data is fresh but not near the route, and null sharing means it is taken from the "me"
     * member.
     */
    data class NoteFacts(
        val sharing: Boolean? = null,
        val hasFix: Boolean = true,
        val fresh: Boolean = true,
        val nearRoute: Boolean = false,
        val onRouteTimer: Boolean = false,
    )

    /** 提示文案常量。 */
    object ServerNote {
        const val AT_MEET = "已在集合点,稍后即可查看队员位置"
        const val FAR_FROM_MEET = "此刻距离集合点过远,无法查看队员位置"
        const val NEUTRAL = "队伍已出发,此刻无法查看队员位置"
        const val NOT_SHARING = "未开启位置共享,无法查看队员位置"
        const val NO_FIX = "还未收到你的位置,无法查看队员位置"
        const val NO_ROUTE = "队伍已出发,本次无法查看队员位置"
        const val OFF_ROUTE = "此刻不在队伍路线上,无法查看队员位置"
        const val ON_ROUTE = "已在队伍路线上,沿路线骑行即可查看队员位置"
        const val PROGRESS_ONLY = "进度条上能看到队友进度,地图位置等你骑上路线后可见"
    }
}
