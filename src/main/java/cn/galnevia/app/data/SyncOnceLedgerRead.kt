package cn.galnevia.app.data

// CloudSync 的 syncOnce 用它同步账本，返回 syncLedger 的结果。
suspend fun syncOnceLedgerRead(me: String) = CloudSync.syncLedger(me)
