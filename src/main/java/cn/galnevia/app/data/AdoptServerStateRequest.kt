package cn.galnevia.app.data

// 执行 syncStatus 请求；cn/galnevia/app/data/CloudSync 的 adoptServerState 用它取服务器态。
suspend fun adoptServerStateRequest(): retrofit2.Response<okhttp3.ResponseBody> = Api.service.syncStatus()
