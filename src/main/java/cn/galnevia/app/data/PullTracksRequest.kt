package cn.galnevia.app.data

// 执行 syncTracks 请求（空 cursor 传 null）；cn/galnevia/app/data/CloudSync 的 pullTracks 用它。
suspend fun pullTracksRequest(cursor: String) = Api.service.syncTracks(cursor.ifEmpty { null })
