package cn.galnevia.app.data

// 执行 syncTrackPoints 请求；cn/galnevia/app/data/CloudSync 的 pullTracks 用它取轨迹点。
suspend fun pullTrackPointsRequest(id: String) = Api.service.syncTrackPoints(id)
