/*
 * Declares nine action kinds as plain enum constants, with no properties or behavior.
 */
package cn.galnevia.app.ui.rally

/**
 * 需要二阶段确认的动作类型。
 */
enum class RallyActionKind {
    NAV_MEET,
    NAV_ROUTE,
    NAV_END,
    DEPART,
    FOLLOW,
    LEAVE,
    CLOSE,
    FOLLOW_MODE,
    SET_FINAL_END,
}
