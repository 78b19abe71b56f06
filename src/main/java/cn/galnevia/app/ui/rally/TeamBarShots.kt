/*
 * Assembles screenshot scenarios for the team bar from local data. m builds RallyMember values,
 * gather or ride wraps them into a gathering or riding RallySnapshot, and build passes that
 * snapshot with a viewer id and the shared env to TeamBarBuilder.build. Each Case pairs a caption
 * with the resulting TeamBarModel and an optional selected member id. The cases list is built
 * eagerly when the object is first initialised, so every builder call runs at that moment.
 */
package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot

// ── 截图场景:本地拼 RallySnapshot,逐个 case 生成队伍条 ──
object TeamBarShots {

    /**
     * Fixed environment for the builder: the first and third lambdas read a member's updatedAgoSec
     * and progressKm, and the second gives 200 for the string "park", the id of the parked member
     * in the fourth case, and 0 for any other.
     */
    private val env = TeamEnv(
        { it.updatedAgoSec },
        { if (it == "park") 200 else 0 },
        { it.progressKm },
    )

    /**
     * Captions describe the expected bar; ride cases use the 20 km default plan, so "me" at 4.0 km
     * sits at 4 / 20 = 20%.
     */
    val cases: List<Case> = listOf(
        Case(
            "阶段 1 · 已到 2/4 · 1 人未共享(远的人定左端,到了的贴旗子带 ✓)",
            build(gather(arrayOf(
                m("me", "老张", dist = 1.2),
                m("a", "阿杰", dist = 0.1, arrived = true),
                m("b", "老王", dist = 0.2, arrived = true),
                m("c", "小林", dist = 3.2),
                m("u", "大壮", ago = null, speed = null, sharing = false),
            ), arrivedCount = 2)),
        ),
        Case(
            "阶段 1 · 全员到齐",
            build(gather(arrayOf(
                m("me", "老张", dist = 0.1, arrived = true),
                m("a", "阿杰", dist = 0.2, arrived = true),
                m("b", "老王", dist = 0.2, arrived = true),
            ), arrivedCount = 3)),
        ),
        Case(
            "阶段 1 · 一堆人在路上(堆叠 + 点针:阿杰 · 距集合点 1.2km)",
            build(gather(arrayOf(
                m("me", "老张", dist = 1.1),
                m("a", "阿杰", dist = 1.2),
                m("b", "老王", dist = 1.15),
                m("c", "小林", dist = 1.25),
                m("d", "大壮", dist = 4.0),
                m("e", "阿强", dist = 0.1, arrived = true),
            ), arrivedCount = 1), myId = "me"),
            selected = "a",
        ),
        Case(
            "阶段 2 · 在动 / 停车 / 没更新 / 求救 / 偏离各一(我 20%)",
            build(ride(arrayOf(
                m("me", "老张", progressKm = 4.0),
                m("mov", "阿杰", progressKm = 7.5),
                m("park", "老王", progressKm = 9.0),
                m("stale", "小林", progressKm = 12.0, ago = 200),
                m("sos", "大壮", progressKm = 15.0, help = true),
                m("off", "阿强", state = "off_route", progressKm = 17.5),
            ))),
        ),
        Case(
            "阶段 2 · 重叠堆叠 + 点针(求救中),放不下的收进 +N",
            build(ride(arrayOf(
                m("me", "老张", progressKm = 9.0),
                m("a", "阿杰", progressKm = 9.1),
                m("b", "老王", progressKm = 9.2),
                m("c", "小林", progressKm = 9.15, ago = 300),
                m("d", "大壮", progressKm = 9.25, help = true),
                m("e", "阿强", progressKm = 9.3),
                m("f", "阿福", progressKm = 9.05),
                m("g", "小李", state = "stopped", progressKm = 9.12),
                m("h", "老周", progressKm = 16.0),
            ))),
            selected = "d",
        ),
        Case(
            "阶段 2 · 迟到者:只在条上看到队友进度(没有「你 N%」)",
            build(ride(arrayOf(
                m("a", "阿杰", progressKm = 8.0, speed = null, progressOnly = true),
                m("b", "老王", progressKm = 12.4, speed = null, progressOnly = true),
                m("c", "小林", progressKm = 15.0, speed = null, progressOnly = true),
            )), myId = "none"),
        ),
    )

    /**
     * Member factory whose defaults describe a riding, location-sharing member updated 5 s ago at
     * 40 km/h; either progressOnly = true or sharing = false is enough on its own to drop the
     * coordinates.
     */
    internal fun m(
        id: String,
        nick: String,
        state: String = "riding",
        progressKm: Double? = null,
        dist: Double? = null,
        ago: Int? = 5,
        speed: Double? = 40.0,
        help: Boolean? = null,
        arrived: Boolean = false,
        sharing: Boolean = true,
        progressOnly: Boolean = false,
        lat: Double = 30.1,
        lon: Double = 119.4,
    ): RallyMember {
        // sharedState is fixed to "riding" whatever state is passed, so only state differs between
        // members.
        return RallyMember(
            userId = id,
            nickname = nick,
            state = state,
            sharedState = "riding",
            arrived = arrived,
            sharingLocation = sharing,
            helpNeeded = help,
            updatedAgoSec = ago,
            // 只共享进度或未共享位置时不带坐标
            lat = if (!progressOnly && sharing) lat else null,
            lon = if (!progressOnly && sharing) lon else null,
            speedKmh = speed,
            progressKm = progressKm,
            distanceKm = dist,
        )
    }

    // ── Snapshot 构造:只传需要的字段 ──
    private fun gather(members: Array<RallyMember>, arrivedCount: Int): RallySnapshot {
        // Phase-1 snapshot at a fixed point; arrivedCount is taken as given rather than counted
        // from the members' arrived flags, so callers must keep the two in agreement.
        return RallySnapshot(
            lat = 30.16,
            lon = 119.44,
            members = members.toList(),
            arrivedCount = arrivedCount,
        )
    }

    /**
     * Phase-2 snapshot marked as started; totalKm sets the plan length that progressKm is measured
     * against, 20 km unless a caller overrides it.
     */
    private fun ride(members: Array<RallyMember>, totalKm: Double = 20.0): RallySnapshot {
        return RallySnapshot(
            started = true,
            totalPlanKm = totalKm,
            members = members.toList(),
            dispatchedAt = "2026-10-10T08:00:00+08:00",
        )
    }

    /**
     * myId picks which member counts as the viewer; the late-joiner case passes "none", which
     * matches no member, so no pin is the viewer's own.
     */
    private fun build(
        s: RallySnapshot,
        myId: String = "me",
    ): TeamBarModel {
        // The non-null assertion throws if the builder returns null, which aborts initialisation
        // of the whole object.
        return TeamBarBuilder.build(s, myId, env)!!
    }

    /**
     * selected holds the id of the member whose pin is picked in the shot, or null when no pin is
     * picked.
     */
    class Case(
        val caption: String,
        val model: TeamBarModel,
        val selected: String? = null,
    )
}
