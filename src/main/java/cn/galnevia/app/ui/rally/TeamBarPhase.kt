package cn.galnevia.app.ui.rally

/**
 * Declaration order sets the ordinals, so GATHER is 0 and RIDE is 1.
 */
enum class TeamBarPhase {
    /** 阶段 1:集合 */
    GATHER,
    /** 阶段 2:路程 */
    RIDE,
}
