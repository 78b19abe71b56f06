package cn.galnevia.app.data

// cn/galnevia/app/data/CloudSync 的 syncOnce 用它同步车型。
suspend fun syncOnceGarage(me: String) = CloudSync.syncGarage(me)
