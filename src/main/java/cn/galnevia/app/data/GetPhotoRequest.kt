package cn.galnevia.app.data

// 执行 syncGetPhoto 请求；cn/galnevia/app/data/CloudSync 的 syncGarage 取照片。
suspend fun getPhotoRequest(vid: String) = Api.service.syncGetPhoto(vid)
