package cn.galnevia.app.data

// 执行 syncDeleteTrack 请求（id 转小写）；cn/galnevia/app/data/CloudSync 的 pushDeletes 云删轨迹。
suspend fun pushDeleteTrackRequest(id: String) = Api.service.syncDeleteTrack(id.lowercase())
