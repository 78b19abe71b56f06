/*
 * Decides from one Input whether team pins are drawn and for which members. plan runs its checks
 * in a fixed order and returns the first failing Verdict with an empty member list, so only DRAW
 * ever carries members. Those members are chosen by drawable, which callers can also use directly.
 */
package cn.galnevia.app.ui.navi

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot

/** 组队导航路针画否判据 —— 纯函数、无副作用。
 *
 *  判据链（全满足才画，缺一即撤）：
 *  1. 总开关开；
 *  2. 本机在报位；
 *  3. 身份可辨（本人 userId 非空）；
 *  4. 有快照，且非 ended、非 detached、新鲜，上报连败未达 [FROZEN_AFTER_FAILURES]。
 *  满足后按 [drawable] 筛出要画的成员。 */
object NaviTeamPinPolicy {

    /**
     * The constants follow the order in which plan checks them, and label is the human-readable
     * reason.
     */
    enum class Verdict(val label: String) {
        DRAW("画针"),
        GATE_OFF("闸关着(测试工具 / 服务端总开关)"),
        NOT_SHARING("我没在共享位置"),
        NO_IDENTITY("认不出我自己"),
        NO_SNAPSHOT("还没有快照"),
        ENDED("集结已结束"),
        DETACHED("我已脱离队伍"),
        FROZEN("队伍数据停更"),
    }

    class Input(
        val gateOpen: Boolean,          // 总开关
        val reportingRideId: String?,   // 正在报位的行程，null = 未共享位置
        val snapshot: RallySnapshot?,   // 当前集结快照
        val snapshotFresh: Boolean,     // 快照是否新鲜
        val pingFailures: Int,          // 上报连续失败次数
        val meUserId: String?,          // 本人 userId
    )

    class Plan(val verdict: Verdict, val members: List<RallyMember>)

    /** 上报连败达此阈即视为离线，快照不再可信，冻结路针。 */
    const val FROZEN_AFTER_FAILURES = 3

    /** 画针精度上限（米）。 */
    const val MAX_ACCURACY_M = 150.0

    fun plan(i: Input): Plan {
        if (!i.gateOpen) return Plan(Verdict.GATE_OFF, emptyList())
        if (i.reportingRideId == null) return Plan(Verdict.NOT_SHARING, emptyList())
        if (i.meUserId == null) return Plan(Verdict.NO_IDENTITY, emptyList())
        val snap = i.snapshot ?: return Plan(Verdict.NO_SNAPSHOT, emptyList())
        if (snap.isEnded) return Plan(Verdict.ENDED, emptyList())
        if (snap.isDetached) return Plan(Verdict.DETACHED, emptyList())
        // A stale snapshot freezes the pins no matter how many pings failed; 2 failures still
        // draw, while 3 freeze.
        if (!i.snapshotFresh || i.pingFailures >= FROZEN_AFTER_FAILURES)
            return Plan(Verdict.FROZEN, emptyList())
        // meUserId is non-null here because of the earlier check.
        val mates = snap.members.filter { drawable(it, i.meUserId) }
        return Plan(Verdict.DRAW, mates)
    }

    /** 路针集的唯一门：非本人、可上图、非粗坐标、精度不超过 [MAX_ACCURACY_M]
     *  （缺精度按 0 算）。 */
    fun drawable(m: RallyMember, meUserId: String?): Boolean =
        m.userId != meUserId && m.mappable && !m.coarse &&
            (m.accuracyM ?: 0.0) <= MAX_ACCURACY_M
}
