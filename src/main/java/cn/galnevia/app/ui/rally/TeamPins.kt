/*
 * Turns a RallyMember, the rally phase, the snapshot and the environment into the TeamPinInfo that
 * TeamPinRenderer draws. info resolves arrival first, because that GATHER-only flag feeds both the
 * status policy and the status sentence. sentence then chooses text by status, and the private
 * helpers bucket elapsed seconds into minutes.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.common.avatarInitial

/**
 * 成员 pin 语义组装：把 [TeamStatusPolicy] 的状态判定与文案组装成 [TeamPinInfo]。
 */
object TeamPins {

    /** 地图标签：为空→"骑手"，截 4 字。 */
    fun pinLabel(name: String): String = truncName(name.ifEmpty { "骑手" }, 4)

    /** 成员身份信息。 */
    fun info(
        m: RallyMember,
        phase: TeamBarPhase,
        snap: RallySnapshot,
        meUserId: String?,
        env: TeamEnv,
    ): TeamPinInfo {
        val isMe = m.userId == meUserId
        val isRide = phase == TeamBarPhase.RIDE
        // atMeet is false outside GATHER, so the CHECK badge and "已到集合点" can appear only while
        // gathering.
        val atMeet = phase == TeamBarPhase.GATHER && arrivedAtMeet(m, snap, meUserId)
        val agoSec = env.agoOf(m)
        val slowSec = env.slowHeldSec(m.userId).toInt()
        val status = TeamStatusPolicy.of(m, isRide, agoSec, slowSec, atMeet)
        // The current user gets a fixed display word, but the initial still comes from the real
        // nickname.
        val display = if (isMe) "你" else m.nickname.ifEmpty { "野径骑手" }
        return TeamPinInfo(
            userId = m.userId,
            name = display,
            initial = avatarInitial(m.nickname),
            status = status,
            isMe = isMe,
            arrived = atMeet,
            sentence = sentence(status, phase, m, agoSec, slowSec, atMeet),
        )
    }

    /** 已到集合点：成员自身标记，或"我"且快照标记已到。 */
    fun arrivedAtMeet(m: RallyMember, snap: RallySnapshot, meUserId: String?): Boolean {
        if (m.arrivedAtMeet) return true
        return m.userId == meUserId && snap.arrivedAtMeet
    }

    /** 状态说明文案。 */
    fun sentence(
        status: TeamStatus,
        phase: TeamBarPhase,
        m: RallyMember,
        agoSec: Int?,
        slowHeldSec: Int,
        atMeet: Boolean,
    ): String = when (status) {
        TeamStatus.SOS -> "求救中"
        TeamStatus.OFF_ROUTE -> "已偏离路线"
        TeamStatus.STALE -> staleText(agoSec)
        // A "stopped" member reads as parked for at least five minutes; e.g. slowHeldSec 90 with
        // state stopped becomes 300 seconds, giving "停车 5 分钟".
        TeamStatus.PARKED -> parkedText(maxOf(slowHeldSec, if (m.state == "stopped") 5 * 60 else 0))
        // Within MOVING, reaching the finish outranks the meet point, and outside GATHER the
        // ridden distance is shown, or "在路上" when progress is null.
        TeamStatus.MOVING -> when {
            m.state == "arrived" -> "已到终点"
            phase == TeamBarPhase.GATHER && atMeet -> "已到集合点"
            phase == TeamBarPhase.GATHER -> m.distToMeetKm?.let { RallyCopy.meetDistance(it, m.coarse) } ?: "在路上"
            else -> m.progressKm?.let { "已骑 " + Fmt.num("%.1fkm", it) } ?: "在路上"
        }
    }

    /** 未更新时长文案（按分钟分档）。 */
    private fun staleText(agoSec: Int?): String {
        if (agoSec == null) return "长时间没有更新"
        // Integer division floors the value: 119 seconds gives the generic text, 120 seconds gives
        // "2 分钟没有更新", and 3600 or more gives the hour text.
        val minute = agoSec / 60
        return when {
            minute >= 60 -> "1 小时以上没有更新"
            minute < 2 -> "长时间没有更新"
            else -> "$minute 分钟没有更新"
        }
    }

    private fun parkedText(sec: Int): String {
        // Anything from 0 to 119 seconds reads "停车 1 分钟", because the minutes are floored but
        // never drop below 1.
        val minutes = maxOf(1, sec / 60)
        return if (minutes >= 60) "停车 1 小时以上" else "停车 $minutes 分钟"
    }
}
