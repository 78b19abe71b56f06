package cn.galnevia.app.data

// 执行 syncDeleteRoute 请求（id 转小写）；cn/galnevia/app/data/CloudSync 的 pushDeletes 云删路线。
suspend fun pushDeleteRouteRequest(id: String) = Api.service.syncDeleteRoute(id.lowercase())
