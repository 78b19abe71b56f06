package cn.galnevia.app.data

// CloudSync 的 syncOnce 用它拉取路线，返回 pullRoutes 的结果。
suspend fun syncOncePullRoutes(me: String) = CloudSync.pullRoutes(me)
