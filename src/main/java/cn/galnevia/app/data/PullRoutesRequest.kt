package cn.galnevia.app.data

// 执行 syncRoutes 请求（空 cursor 传 null）；cn/galnevia/app/data/CloudSync 的 pullRoutes 用它。
suspend fun pullRoutesRequest(cursor: String) = Api.service.syncRoutes(cursor.ifEmpty { null })
