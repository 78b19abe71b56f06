/*
 * Publishing follows book.cloudAdopt's Boolean, and unlike delete, no cloud sync is kicked here.
 */
package cn.galnevia.app.data

/** 把云端合并后的台账行落地；有变化才发布。 */
internal suspend fun cloudAdopt(book: RideLedgerBook, merged: List<RideLedgerEntry>, account: String, now: Long): Unit {
    if (book.cloudAdopt(merged, account, now)) RideLedger.publish(book)
}
