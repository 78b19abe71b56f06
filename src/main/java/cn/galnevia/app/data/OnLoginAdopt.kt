package cn.galnevia.app.data

// 登录后从服务器取态；cn/galnevia/app/data/CloudSync 的 onLogin 用它。
suspend fun onLoginAdopt() = CloudSync.adoptServerState()
