/*
 * Decides whether a planned route needs the candidate review step, and builds each candidate
 * card's three text lines from a segment plan.
 */
package cn.galnevia.app.data

/**
 * 候选路线卡的判定与展示文案纯逻辑。
 */
object RouteCandidates {
    /** 候选卡字号倍率。 */
    const val STACK_FONT_SCALE = 1.5f

    /**
     * 是否需要核实：有候选集；或多于一段、降级、终点命中限行卡片任一成立。
     */
    fun needsReview(
        plan: NavSegmentPlan?,
        candidates: CandidateSet?,
        localCc: Int? = null,
    ): Boolean {
        // Any candidate set forces review before the plan is even inspected.
        if (candidates != null) return true
        // A null plan counts as zero legs and is not degraded, so only the restriction check can
        // still require review.
        val legCount = plan?.legs?.size ?: 0
        return legCount > 1 || (plan?.degraded == true) ||
            RestrictionRule.destCard(plan?.destRestriction, null, false, localCc) != null
    }

    /** 一条候选的卡片三行文案。 */
    fun cardText(c: NavSegmentPlan): CandidateCardText {
        // 无名称时回退为「路线 序号」。
        val name = c.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: "\u8DEF\u7EBF ${(c.id ?: 0) + 1}"
        val duration = Fmt.hm(c.totalDurS)
        val distBlock = Fmt.num("%.1fkm", c.totalDistM / 1000.0)
        val stops = "${c.legs.size} 段"
        return CandidateCardText(name, duration, "$distBlock · $stops")
    }
}
