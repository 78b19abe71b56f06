package cn.galnevia.app.ui.createroute

// 顶栏返回键意图：routeGen 各屏 back 的确切去向。
internal enum class RouteGenBack { closeMenu, cancel, backToInput, editConditions }
