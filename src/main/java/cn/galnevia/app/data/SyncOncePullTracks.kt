package cn.galnevia.app.data

// CloudSync 的 syncOnce 用它拉取轨迹，返回 pullTracks 的结果。
suspend fun syncOncePullTracks(me: String) = CloudSync.pullTracks(me)
