package cn.galnevia.app.ui.createroute

// ─── 交互操作包 ─────
// 13 个交互操作打包成一个值。默认值为空操作；feedback/openMembership/saveDraft 可为空。
data class RouteGenActions(
    val pickStart: () -> Unit = {},
    val addWaypoint: () -> Unit = {},
    val pickEnd: () -> Unit = {},
    val generate: () -> Unit = {},
    val startNav: () -> Unit = {},
    val save: () -> Unit = {},
    val pickRetry: (RetryOption) -> Unit = { _ -> },
    val login: () -> Unit = {},
    val feedback: (() -> Unit)? = null,
    val openMembership: (() -> Unit)? = null,
    val importGpx: () -> Unit = {},
    val myRoutes: () -> Unit = {},
    // 保存草稿操作（可空）
    val saveDraft: (() -> Unit)? = null,
)
