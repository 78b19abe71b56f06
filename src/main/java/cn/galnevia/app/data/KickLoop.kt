package cn.galnevia.app.data

// 跑 CloudSync.loop；cn/galnevia/app/data/CloudSync 的 kick 启动的协程用它。
suspend fun kickLoop() = CloudSync.loop()
