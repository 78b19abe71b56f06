package cn.galnevia.app.ui.rally

/** 集结阶段。 */
enum class RallyPhase { ENDED, PENDING, DETACHED, FINISHED, TO_MEET, DEPART }
