package cn.galnevia.app.data

/**
 * 搜索词策略。
 */
enum class PoiTermPlan { NONE, AUTO, EXPLICIT }
