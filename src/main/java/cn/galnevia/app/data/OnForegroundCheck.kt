package cn.galnevia.app.data

// 回前台时取服务器态；adoptServerState 返回 false 时 kick 一轮。
suspend fun onForegroundCheck() { if (!CloudSync.adoptServerState()) CloudSync.kick("foreground") }
