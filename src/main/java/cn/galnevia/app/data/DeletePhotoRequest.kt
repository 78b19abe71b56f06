package cn.galnevia.app.data

// 执行 syncDeletePhoto 请求；cn/galnevia/app/data/CloudSync 的 syncGarage 删云端照片。
suspend fun deletePhotoRequest(vid: String) = Api.service.syncDeletePhoto(vid)
