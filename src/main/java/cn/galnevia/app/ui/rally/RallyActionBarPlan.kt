package cn.galnevia.app.ui.rally

/** The bottom action surface: status, primary and extra buttons for a phase. */
data class RallyActionBarPlan(
    val phase: RallyPhase,
    val status: String,
    val note: String? = null,
    val primary: RallyActionButton? = null,
    val extras: List<RallyActionButton> = emptyList(),
    val deadline: String? = null,
    val ownerPending: Boolean = false,
)
