package cn.galnevia.app.data

import okhttp3.RequestBody

// 执行 syncPutGarage 请求；cn/galnevia/app/data/CloudSync 的 putGarage 用它。
suspend fun putGarageRequest(body: RequestBody) = Api.service.syncPutGarage(body)
