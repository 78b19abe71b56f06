/*
 * Chooses the step after skeleton planning from the plan flags, leg count, degradation and
 * destination card; segmentFirst overrides every other input.
 */
package cn.galnevia.app.navi

/**
 * 骨架路线规划完成后的下一步。
 */
enum class SkeletonNext {
    REVIEW,            // 进入预览确认
    START_SEGMENTED,   // 直接开始分段导航
    DIRECT;            // 直接导航

    companion object {
        /**
         * 分段优先时：多于一段 → [START_SEGMENTED]，否则 [DIRECT]；
         * 其余情况：至多一段、未降级、无需预览已有分段且无目的地卡片 → [DIRECT]，否则 [REVIEW]。
         */
        fun after(
            plan: SegmentPlan, legCount: Int, degraded: Boolean,
            hasDestCard: Boolean,
        ): SkeletonNext = when {
            plan.segmentFirst -> if (legCount > 1) START_SEGMENTED else DIRECT
            // With previewFirst and one leg this gives REVIEW; with zero legs and no other flag
            // set it gives DIRECT.
            legCount <= 1 && !degraded && !(plan.previewFirst && legCount > 0) && !hasDestCard -> DIRECT
            else -> REVIEW
        }
    }
}
