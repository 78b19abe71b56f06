package cn.galnevia.app.data

// 执行 syncLedger 请求；cn/galnevia/app/data/CloudSync 的 syncLedger 取远端账本。
suspend fun syncLedgerRequest() = Api.service.syncLedger()
