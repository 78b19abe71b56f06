/*
 * Works on the shared book from RideLedger.book(), and publishing happens before the ledger sync
 * kick.
 */
package cn.galnevia.app.data

/** 删行；确实删掉了才发布并触发同步。 */
internal suspend fun delete(id: String) {
    val book = RideLedger.book()
    val removed = book.delete(id)
    if (removed) {
        RideLedger.publish(book)
        CloudSync.kick("ledger")
    }
}
