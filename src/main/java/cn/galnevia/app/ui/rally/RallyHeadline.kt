package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.keepsPin
import cn.galnevia.app.data.stateLabelWith
import cn.galnevia.app.ui.theme.AppColors
import java.text.BreakIterator

/**
 * Truncate a nickname by rendered CHARACTERS (BreakIterator character
 * boundaries), never UTF-16 units, so a character is never split into
 * garbled halves. Appends "…" when anything was cut.
 */
fun truncName(raw: String, max: Int): String {
    val it = BreakIterator.getCharacterInstance()
    it.setText(raw)
    var count = 0
    var end = 0
    var next = it.next()
    while (next != BreakIterator.DONE) {
        count++
        if (count == max) end = next
        // Cut only once a (max+1)th character exists, at the boundary recorded after the max-th.
        // For example, "abcdefghij" with max 8 gives "abcdefgh…", while a name of exactly 8
        // characters comes back unchanged with no "…". With max 0 or less, end stays 0, so any
        // non-empty name becomes just "…".
        if (count > max) return raw.substring(0, end) + "…"
        next = it.next()
    }
    return raw
}

/** Joins the counts of other SOS holders and long-stale teammates into
 *  one "另有 …" tail. Returns null when both are zero. */
fun moreText(sosOthers: Int, lostOthers: Int): String? {
    val parts = buildList {
        if (sosOthers > 0) add("$sosOthers 人求助")
        if (lostOthers > 0) add("$lostOthers 人长时间未更新")
    }
    if (parts.isEmpty()) return null
    // For example, (2, 1) gives "另有 2 人求助 · 1 人长时间未更新", and (0, 3) gives "另有 3 人长时间未更新".
    return parts.joinToString(" · ", prefix = "另有 ")
}

/**
 * A member's staleness for summary priority: seconds since we last
 * heard from them. Missing timestamp = unknown = worst.
 */
fun RallyMember.staleness(): Int = updatedAgoSec ?: Int.MAX_VALUE

/**
 * The one headline the rally card shows, chosen by priority: SOS,
 * the pending depart prompt, my own distance to the meet point, my own
 * arrival / lag / off-route state, lost teammates, my sharing state,
 * detachment, trailing teammates and finally route availability.
 */
fun primaryLine(
    snapshot: RallySnapshot,
    meUserId: String?,
    presence: RallySharingPresence,
    agoOf: (RallyMember) -> Int? = { it.updatedAgoSec },
    sdkArrivedAtEnd: Boolean = false,
    pendingPrompt: Boolean = false,
): PrimaryLine {
    /** Display name: at most [cut] visible characters, with a fallback for an empty nickname. */
    fun name(m: RallyMember, cut: Int = 8): String =
        truncName(m.nickname.ifEmpty { "有队友" }, cut)

    // A null meUserId matches no member, so every member counts as another teammate and none of
    // the "my own" branches below can fire.
    val others = snapshot.members.filter { it.userId != meUserId }
    val sos = others.filter { it.needsHelp == true }
    // SOS holders are left out here so that nobody is counted both as needing help and as lost.
    val lost = others.filter { it.state == "lost" && it.needsHelp != true }
    // Someone is pressing SOS: the most stale holder leads, the rest
    // are counted in the tail.
    sos.maxByOrNull { it.staleness() }?.let { s ->
        return PrimaryLine(
            name(s) + " 求助",
            "他按了求助键 · 靠边停车再看",
            AppColors.danger,
            more = moreText(sos.size - 1, lost.size),
        )
    }
    // The team has departed and I still have to choose.
    if (pendingPrompt && snapshot.needsDepartChoice) {
        val me = snapshot.members.find { it.userId == meUserId }
        val amInit = me?.isInitiator == true
        return PrimaryLine(
            "队伍已出发",
            RallyCopy.pendingPromptDetail(amInit),
            AppColors.warnDeep,
        )
    }
    // While gathering, my own distance to the meet point leads; the
    // sub line is the team tally.
    if (RallyDeparture.meetStage(snapshot) && snapshot.myRideState == "gathering" &&
        presence is RallySharingPresence.Sharing
    ) {
        val mine = snapshot.members.find { it.userId == meUserId }
        if (mine != null) {
            val arrived = mine.arrivedAtMeet || snapshot.arrivedAtMeet
            val dist = mine.distToMeetKm
            if (arrived || dist != null) {
                val tally = RallyCopy.tally(snapshot.meetTally)
                if (arrived) {
                    return PrimaryLine("已在集合点", tally, AppColors.brandDark)
                }
                // This is reached only when arrived is false, so the guard above means dist is
                // non-null.
                return PrimaryLine(
                    RallyCopy.meetDistance(dist!!, mine.coarse),
                    tally, AppColors.ink)
            }
        }
    }
    // My own state: arrived at the end, lagging behind, or off the route.
    snapshot.members.find { it.userId == meUserId }?.let { me ->
        if (me.state == "arrived" || sdkArrivedAtEnd) {
            val onRoadCount = snapshot.members.count {
                it.userId != meUserId && it.state != "arrived" && it.keepsPin
            }
            val tail = if (onRoadCount > 0) "队伍还有 $onRoadCount 人在路上" else "队伍已到齐"
            return PrimaryLine("已到终点", tail, AppColors.brandDark)
        }
        val behindMin = me.behindMin
        if (me.behind == true && behindMin != null) {
            return PrimaryLine(
                "落后 ${Math.round(behindMin)} 分钟", "队伍在你前面", AppColors.warnDeep)
        }
        if (me.state == "off_route") {
            return PrimaryLine(
                "不在路线上", "你偏离了这次集结的路线", AppColors.warnDeep)
        }
    }
    // Lost teammates: the most stale one is named, the rest are counted.
    lost.maxByOrNull { it.staleness() }?.let { return lostLine(it, lost, agoOf, ::name) }
    // Own sharing stopped/never started or interrupted.
    when (presence) {
        is RallySharingPresence.NotSharing,
        is RallySharingPresence.StopPending ->
            return PrimaryLine(
                "你还没共享位置", "队友看不到你,你也看不到他们", AppColors.sub)
        is RallySharingPresence.Interrupted ->
            return PrimaryLine("位置共享已中断", presence.reason, AppColors.warnDeep)
        is RallySharingPresence.Sharing -> {}
    }
    // Detached from the team: riding alone to the end.
    if (snapshot.isDetached) {
        return PrimaryLine(
            "你已脱离队伍", "自己去终点 · 和队友互相看不到位置",
            AppColors.sub,
        )
    }
    val behind = others.filter { it.behind == true }
    // A trailing member without a lag ranks as 0.0. If every trailing member lacks one, no line is
    // produced and the route check follows.
    behind.maxByOrNull { it.behindMin ?: 0.0 }?.let { l ->
        val t = l.behindMin    // may still be null when no trailing member reports a lag
            ?: return@let
        return PrimaryLine(
            "队尾落后 ${Math.round(t)} 分钟", "${behind.size} 人在后面", AppColors.warnDeep)
    }
    // Without route progress we cannot tell whether the team is spread out.
    if (snapshot.progressAvailable != true) {
        return PrimaryLine("没有关联路线", "无法判断队伍是否分散", AppColors.sub)
    }
    return PrimaryLine("队伍在一起", null, AppColors.brand)
}

/**
 * Builds the headline for the most stale lost teammate.
 */
private fun lostLine(
    worst: RallyMember,
    lost: List<RallyMember>,
    agoOf: (RallyMember) -> Int?,
    name: (RallyMember, Int) -> String,
): PrimaryLine {
    // This uses agoOf rather than staleness. A null result here means no position was ever
    // received, which gets its own sub line.
    val ago = agoOf(worst)
    val sub = if (ago == null)
        "还没有收到过他的位置"
    else "隧道、没电、关了 App 都会这样"
    val name = name(worst, 8)
    val state = worst.stateLabelWith(ago)
    val line = "$name $state"
    // The named member is subtracted from the lost count. The SOS count is 0 because any SOS
    // holder would already have returned the SOS line.
    return PrimaryLine(line, sub, AppColors.warnDeep,
        more = moreText(0, lost.size - 1))
}
