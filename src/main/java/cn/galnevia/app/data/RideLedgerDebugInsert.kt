/*
 * Inserts and publishes unconditionally on the shared book, without kicking cloud sync.
 */
package cn.galnevia.app.data

/** 直接写一条台账行（调试用）。 */
internal suspend fun debugInsert(entry: RideLedgerEntry) {
    val book = RideLedger.book()
    book.insert(entry)
    RideLedger.publish(book)
}
