package cn.galnevia.app.ui.rally

/** Kind of driving decision shown in the decision strip. */
enum class DecisionKind { ARRIVE, TRANSFER, PENDING }
