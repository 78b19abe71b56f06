package cn.galnevia.app.data

// 清空账本
suspend fun purgeAll() {
    val load = RideLedger.book()
    load.purge()
    // Publishing after purge lets observers see the empty ledger; no sync kick.
    RideLedger.publish(load)
}
