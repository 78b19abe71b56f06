package cn.galnevia.app.data

// cn/galnevia/app/data/CloudSync 的 syncOnce 用它上传轨迹。
suspend fun syncOnceTracks(me: String) = CloudSync.pushTracks(me)
