package cn.galnevia.app.data

import okhttp3.RequestBody

// 执行 syncPutRoute 请求（id 转小写）；cn/galnevia/app/data/CloudSync 的 pushRoutes 上传路线。
suspend fun putRouteRequest(id: String, body: RequestBody) = Api.service.syncPutRoute(id.lowercase(), body)
