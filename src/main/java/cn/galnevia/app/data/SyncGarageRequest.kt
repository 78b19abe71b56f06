package cn.galnevia.app.data

// 执行 syncGarage 请求；cn/galnevia/app/data/CloudSync 的 syncGarage 取车型表。
suspend fun syncGarageRequest() = Api.service.syncGarage()
