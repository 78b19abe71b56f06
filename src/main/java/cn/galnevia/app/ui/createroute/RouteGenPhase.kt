package cn.galnevia.app.ui.createroute

// 逐步流程：输入 → 规划中 → 结果/失败
enum class RouteGenPhase { input, loading, result, failure }
