/*
 * Inserts a list of rows, publishes the book, and returns insertAll's count.
 */
package cn.galnevia.app.data

internal fun RideLedgerBook.insertBatch(list: List<RideLedgerEntry>): Int {
    val inserted = insertAll(list)
    RideLedger.publish(this)
    return inserted
}
