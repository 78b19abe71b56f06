package cn.galnevia.app.data

// 回前台时取一次服务器态；cn/galnevia/app/data/CloudSync 的 onForeground 用它。
suspend fun onForegroundAdopt() = CloudSync.adoptServerState()
