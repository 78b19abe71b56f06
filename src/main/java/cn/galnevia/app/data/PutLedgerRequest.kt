package cn.galnevia.app.data

import okhttp3.RequestBody

// 执行 syncPutLedger 请求；cn/galnevia/app/data/CloudSync 的 syncLedger 用它。
suspend fun putLedgerRequest(body: RequestBody) = Api.service.syncPutLedger(body)
