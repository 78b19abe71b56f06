package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.keepsPin
import kotlin.math.roundToInt

/**
 * Pure phase → model factory for the team bar. All "who, where, which line" rules live here so they
 * are unit-testable without Compose/Android. The bar turns off (null) once ended, or once the
 * company has left without progress or a positive route span.
 *
 * Ride positions come from [TeamEnv.positionKm]; meet stays coordinate-derived.
 */
object TeamBarBuilder {

    const val MIN_SPAN_KM = 0.5

    /** Anchor phase for a snapshot, or null when the bar must be hidden this tick. */
    fun phaseOf(snap: RallySnapshot): TeamBarPhase? {
        // Ended wins over every other flag.
        if (snap.isEnded) return null
        if (snap.departed) {
            // A ridden span exists only when progress is available and the snapshot carries a
            // positive route distance; otherwise the bar is hidden.
            val hasSpan = snap.progressAvailable == true && (snap.routeDistanceKm ?: 0.0) > 0.0
            return if (hasSpan) TeamBarPhase.RIDE else null
        }
        return if (RallyDeparture.meetStage(snap)) TeamBarPhase.GATHER else null
    }

    /**
     * Build the bar model for this tick, or null to hide (ended / unresolvable phase / no pins).
     * When [notice] is non-null it becomes the model's sub-text and keeps the bar shown even when
     * there are no pins. [hidePins] drops the pins, the me-ratio and the alert list; the header
     * segments stay intact.
     */
    fun build(
        snap: RallySnapshot,
        meUserId: String?,
        env: TeamEnv,
        notice: String? = null,
        hidePins: Boolean = false,
        subNote: String? = null,
    ): TeamBarModel? {
        val phase = phaseOf(snap) ?: return null
        val base = when (phase) {
            TeamBarPhase.GATHER -> gather(snap, meUserId, env)
            TeamBarPhase.RIDE -> ride(snap, meUserId, env)
        }
        // Pins are cleared before the notice check so the emptiness test below sees the cleared
        // list.
        val cleared = if (hidePins) base.copy(pins = emptyList(), fillRatio = null, alerts = emptyList()) else base
        // Blank sub-notes collapse to null.
        val model = cleared.copy(subNote = subNote?.trim()?.takeIf { it.isNotEmpty() })
        if (notice != null) return model.copy(notice = notice)
        // With no notice, a model without pins hides the bar, so hidePins alone always hides it.
        return if (model.pins.isEmpty()) null else model
    }

    // ── Gather (ratio 1.0 = at the meet point 集合点) ─────────────────────────────────
    private fun gather(snap: RallySnapshot, meUserId: String?, env: TeamEnv): TeamBarModel {
        val notShared = snap.members.count { !it.sharing }
        val sharing = snap.members.count { it.sharing }
        // Arrived members stay in even without a distance, so they still get a pin at 1.0.
        val sel = snap.members.filter { it.sharing && !it.isDetached && (it.distToMeetKm != null || TeamPins.arrivedAtMeet(it, snap, meUserId)) }
        val notArrived = sel.filter { !arrived(snap, meUserId, it) }
        val maxDist = notArrived.mapNotNull { it.distToMeetKm }.maxOrNull()
        // The 0.5 km floor keeps the divisor positive when everyone pending sits at the meet point
        // or nobody is pending, and stops tiny gaps from spreading across the whole bar.
        val span = maxOf(maxDist ?: 0.0, MIN_SPAN_KM)
        val pins = sel.map { m ->
            val isArrived = arrived(snap, meUserId, m)
            // Example: span 2.0 km and a member 0.5 km away gives ratio 0.75. A member with no
            // distance is placed at span, so at ratio 0.
            val ratio = if (isArrived) 1.0 else 1.0 - (m.distToMeetKm ?: span).coerceIn(0.0, span) / span
            TeamBarPin(TeamPins.info(m, TeamBarPhase.GATHER, snap, meUserId, env), ratio)
        }
        // Reuse the snapshot's own 「已到 m/n」 numerator.
        val arrivedCount = snap.meetArrivedCount
        val header = ArrayList<HeaderSeg>()
        header.add(HeaderSeg("去集合点"))
        // « 到齐 » only when EVERY sharer is arrived AND nobody has sharing turned off.
        if (sharing > 0) header.add(HeaderSeg((if (arrivedCount >= sharing && notShared == 0) "到齐 " else "已到 ") + "$arrivedCount/$sharing"))
        // Example: 1.2345 km is passed as 1235 m.
        if (maxDist != null) header.add(HeaderSeg("最远 ${Fmt.kmFine((maxDist * 1000).roundToInt())}"))
        // Flag members who don't share their position.
        if (notShared > 0) header.add(HeaderSeg("$notShared 人未共享", HeaderTone.WARN))
        // Gather alerts leave out off-route, which only matters once riding.
        return TeamBarModel(TeamBarPhase.GATHER, header, notice = null, pins = pins, fillRatio = null, alerts = alertSegs(snap, meUserId, false))
    }

    /** Whether [m] counts as arrived at the meet point. */
    private fun arrived(snap: RallySnapshot, meUserId: String?, m: RallyMember): Boolean =
        TeamPins.arrivedAtMeet(m, snap, meUserId)

    /** "<name><word>" for a single member ("你" for me), "N 人<word>" for several. */
    private fun alertText(who: List<RallyMember>, word: String, meUserId: String?): String =
        if (who.size == 1) {
            val m = who.single()
            (if (m.userId == meUserId) "你" else TeamPins.pinLabel(m.nickname)) + word
        } else "${who.size} 人$word"

    /** Compact 求援 / 偏离 segments from the `needsHelp` flag and the off-route state. Off-route is
     *  only included when [includeOff] is set. Detached members are excluded. */
    internal fun alertSegs(snap: RallySnapshot, meUserId: String?, includeOff: Boolean): List<HeaderSeg> {
        val help = snap.members.filter { it.needsHelp == true && !it.isDetached }
        // Members asking for help are left out here so nobody shows up in both segments.
        val off = if (includeOff) snap.members.filter { it.state == "off_route" && it.needsHelp != true && !it.isDetached } else emptyList()
        val out = ArrayList<HeaderSeg>()
        if (help.isNotEmpty()) out.add(HeaderSeg(alertText(help, "求援", meUserId), HeaderTone.DANGER))
        if (off.isNotEmpty()) out.add(HeaderSeg(alertText(off, "偏离", meUserId), HeaderTone.WARN))
        return out
    }

    // ── Ride (route-fraction ruler = progress%) ───────────────────────────
    private fun ride(snap: RallySnapshot, meUserId: String?, env: TeamEnv): TeamBarModel {
        // ride runs only after phaseOf returned RIDE, which needs routeDistanceKm > 0, so this
        // fallback is never used there.
        val route = snap.routeDistanceKm ?: 1.0
        val pins = ArrayList<TeamBarPin>()
        for (m in snap.members) {
            if (m.isDetached || !m.keepsPin) continue
            // Skip anyone without a position this tick.
            val distKm = env.positionKm(m) ?: continue
            val info = TeamPins.info(m, TeamBarPhase.RIDE, snap, meUserId, env)
            // Example: 12 km along a 40 km route gives 0.3. Overshoot past the route end stays at
            // 1.0.
            pins.add(TeamBarPin(info, (distKm / route).coerceIn(0.0, 1.0)))
        }
        // This stays null when the current user has no position this tick, which also drops the "你
        // %" header.
        val meRatio = pins.firstOrNull { it.info.isMe }?.ratio
        val alerts = alertSegs(snap, meUserId, true)
        val header = ArrayList<HeaderSeg>()
        header.add(HeaderSeg("全程 " + Fmt.num("%.1fkm", route)))
        if (meRatio != null) header.add(HeaderSeg("你 ${(meRatio * 100).roundToInt()}%"))
        header.addAll(alerts)
        return TeamBarModel(TeamBarPhase.RIDE, header, notice = null, pins = pins, fillRatio = meRatio, alerts = alerts)
    }
}
