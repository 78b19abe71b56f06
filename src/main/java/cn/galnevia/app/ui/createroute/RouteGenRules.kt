/*
 * Stateless rules for the route generation screen: the start fallback, quota charging and badge
 * text, candidate cycling, missing-input hints, duration and waypoint text, drag reordering and
 * back-key dispatch. Each function takes its context (intent, phase, quota, membership) as
 * parameters and returns a value or null, and the caller acts on that result.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AIPlanVia
import cn.galnevia.app.data.AIQuota
import cn.galnevia.app.data.AiPlanPt

// ════════════════════════════════════════════════════════════════════════════
//  纯规则（无状态，可单测）
// ════════════════════════════════════════════════════════════════════════════

/** 规则显式依赖配额/会员等上下文；纯函数、无副作用。 */
internal object RouteGenRules {

    const val SAVE_DRAFT = "保存到我的路线"
    const val BACK_TO_RESULT = "返回结果"        // 重排时的「返回结果」
    const val EPIC_ONE_WAY = "「硬核长途」为单程路线。"
    /** 当前位置的兜底名。 */
    const val HERE_NAME = "我的位置"
    /**
     * Same text that missing returns for a loop without a theme.
     */
    const val LOOP_NEEDS_THEME = "先选想看什么"
    /**
     * maxWaypointsText is built from this value when the object is initialised.
     */
    const val MAX_WAYPOINTS = 10
    /**
     * Used by startTitle when there is no start or the start has no name.
     */
    const val START_ME = "我的位置(起点)"

    /** 回环可选的主题。 */
    val themes: List<AIVibe> = listOf(AIVibe.twisty, AIVibe.lake, AIVibe.town, AIVibe.greenway, AIVibe.pass, AIVibe.casual)

    val maxWaypointsText: String = "最多 $MAX_WAYPOINTS 个途经点"

    /** 起点：未选时，到地点意图用当前位置兜底。 */
    fun planStart(intent: RouteGenIntent, start: AiPlanPt?, here: AiPlanPt?): AiPlanPt? = start ?: when {
        // Only toPlace falls back to the current position, under HERE_NAME; a loop with no start,
        // or toPlace with no known position, stays null.
        intent == RouteGenIntent.toPlace && here != null -> AiPlanPt(here.lat, here.lon, HERE_NAME)
        else -> null
    }

    /** 拿到服务端反查的地名时替换兜底名(空名或同为兜底名时不替换)。 */
    fun savedHereName(name: String, serverName: String?): String {
        // Null and blank server names both trim to empty, so neither replaces the name.
        val s = serverName?.trim().orEmpty()
        // Only a name still equal to the fallback is replaced; e.g. HERE_NAME with server name "
        // X " becomes "X", while any other name is kept.
        return if (name == HERE_NAME && s.isNotEmpty() && s != HERE_NAME) s else name
    }

    /** 之前有账号且与现在的不同才算换了账号。 */
    fun isAccountSwitch(old: String?, s: String?): Boolean = old != null && old != s

    /** 标题里的起点称呼：有起点用起点名，否则为「我的位置(起点)」。 */
    fun startTitle(start: PlanPoint?): String {
        // A start whose name is null falls through to START_ME, the same as a missing start.
        start?.name?.let { return it }
        return START_ME
    }

    /**
     * 是否计一次配额：回环必扣；到地点仅选了道路偏好才扣。
     */
    fun charges(intent: RouteGenIntent, pref: RouteGenRoadPref): Boolean =
        intent == RouteGenIntent.loop || pref != RouteGenRoadPref.any

    /** 非会员 + 这次会扣 → 「今日剩 n 次」角标文案(会员/不扣给 null)。quota 由调用方传入。 */
    fun quotaBadge(intent: RouteGenIntent, pref: RouteGenRoadPref, isMember: Boolean, quota: AIQuota?): String? {
        // Any one of these hides the badge: the request does not charge, the user is a member, the
        // quota is unknown or the quota is paid.
        if (!charges(intent, pref) || isMember || quota == null || quota.paid) return null
        // A negative remaining count is shown as 0.
        return "今日剩 ${maxOf(0, quota.remaining)} 次"
    }

    /** 回环且不止一条候选时才有「换一条」按钮。 */
    fun showsSwap(intent: RouteGenIntent, count: Int): Boolean = intent == RouteGenIntent.loop && count > 1

    /** 换一条：下一个候选下标（环形）。 */
    fun nextIndex(i: Int, count: Int): Int = if (count > 0) (i + 1) % count else 0

    /** 「第 x 条 / 共 n 条」。 */
    fun positionText(i: Int, count: Int): String = "第 ${i + 1} 条 / 共 $count 条"

    /** 总分钟 → 「约 x 小时 y 分」文案（null/非正给 null）。 */
    fun durationText(minutes: Int?): String? {
        val m = minutes ?: return null
        return when {
            // Zero or negative minutes produce no text.
            m <= 0 -> null
            m < 60 -> "约 $m 分钟"
            // Whole hours drop the minute part; e.g. 120 gives 2 hours and 135 gives 2 hours 15
            // minutes.
            m % 60 == 0 -> "约 ${m / 60} 小时"
            else -> "约 ${m / 60} 小时 ${m % 60} 分"
        }
    }

    /** 「返回结果」按钮：编辑条件中且处于结果阶段。 */
    fun showsBackToResult(phase: RouteGenPhase, editing: Boolean): Boolean = editing && phase == RouteGenPhase.result

    /**
     * 骑手途经点：到地点 + 选了道路偏好 + 有途经点时带上全部途经点，其余不带。
     */
    fun riderWaypoints(intent: RouteGenIntent, pref: RouteGenRoadPref, waypoints: List<PlanPoint>): List<AIPlanVia>? =
        if (intent == RouteGenIntent.toPlace && pref != RouteGenRoadPref.any && waypoints.isNotEmpty())
            /**
             * Every waypoint is sent in list order as name, lat and lon.
             */
            waypoints.map { AIPlanVia(it.name, it.lat, it.lon) }
        else null

    /**
     * 到地点的缺项提示（null = 可生成）：没有终点且非起点回环 →「先选终点」、起点回环无途经点 →「环线至少需要一个途经点」。
     */
    fun customMissing(end: PlanPoint?, endIsStart: Boolean, waypointCount: Int): String? = when {
        // endIsStart counts as having an end, so this hint appears only when the route does not
        // return to the start.
        end == null && !endIsStart -> "先选终点"
        // When endIsStart is true and there are no waypoints, this hint is returned even if end is
        // also null.
        endIsStart && waypointCount == 0 -> "环线至少需要一个途经点"
        else -> null
    }

    /** 按意图给出缺项提示（null = 可生成）。 */
    fun missing(intent: RouteGenIntent, end: PlanPoint?, endIsStart: Boolean, waypointCount: Int, theme: AIVibe?, regionMissing: Boolean): String? =
        when (intent) {
            RouteGenIntent.toPlace -> customMissing(end, endIsStart, waypointCount)
            // A loop ignores the end and the waypoints, and region is checked before theme, so
            // only one hint is shown at a time.
            RouteGenIntent.loop -> when {
                regionMissing -> "先选地区"
                theme == null -> "先选想看什么"
                else -> null
            }
        }

    /**
     * 拖拽换序用的落点:从 [from] 拖过 [dy] 像素、每行高 [rowHeight]、共 [count] 行 → clamp 后的目标 index。
     */
    fun dragTarget(from: Int, dy: Float, rowHeight: Float, count: Int): Int =
        if (count <= 0 || rowHeight <= 0f) from
        else (from + Math.round(dy / rowHeight)).coerceIn(0, count - 1)

    /** 途经点名用「 · 」连成一行(空名跳过,无名字返回 null)。 */
    fun viaLine(names: List<String>): String? {
        // Names are trimmed before filtering, so whitespace-only names are skipped; e.g. [" A ", "
        // ", "B"] gives "A · B".
        val ns = names.map { it.trim() }.filter { it.isNotEmpty() }
        return if (ns.isEmpty()) null else ns.joinToString(" · ")
    }

    /**
     * 返回键的分发(菜单先关 → 生成中取消 → 失败回条件页 → 结果页改条件);
     * 其余给 null,实际动作由调用方按回值执行。
     */
    fun backAction(menuOpen: Boolean, phase: RouteGenPhase, editing: Boolean): RouteGenBack? = when {
        // Checks run in order, so an open menu takes precedence over every phase.
        menuOpen -> RouteGenBack.closeMenu
        phase == RouteGenPhase.loading -> RouteGenBack.cancel
        phase == RouteGenPhase.failure -> RouteGenBack.backToInput
        // The result phase while editing falls to null, which leaves the back key to the caller.
        phase == RouteGenPhase.result && !editing -> RouteGenBack.editConditions
        else -> null
    }
}
