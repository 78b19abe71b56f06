package cn.galnevia.app.data

// cn/galnevia/app/data/CloudSync 的 syncOnce 用它上传路线。
suspend fun syncOnceRoutes(me: String) = CloudSync.pushRoutes(me)
