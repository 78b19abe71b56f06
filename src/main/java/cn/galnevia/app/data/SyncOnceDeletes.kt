package cn.galnevia.app.data

// cn/galnevia/app/data/CloudSync 的 syncOnce 用它上传删除。
suspend fun syncOnceDeletes(me: String) = CloudSync.pushDeletes(me)
