package cn.galnevia.app.data

import okhttp3.RequestBody

// 执行 syncSetEnabled 请求；cn/galnevia/app/data/CloudSync 的 disable 用它。
suspend fun disableRequest(body: RequestBody) = Api.service.syncSetEnabled(body)
