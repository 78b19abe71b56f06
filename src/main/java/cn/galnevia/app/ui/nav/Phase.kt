/*
 * Defines the six main-shell phases, declared from GATE through FAILED.
 */
package cn.galnevia.app.ui.nav

/** 主壳阶段 */
internal enum class Phase {
    GATE,
    SKELETON,
    REVIEW,
    PROMPT,
    PLANNING,
    FAILED,
}
