/*
 * Publishes once after every id is tried, even if none was deleted, and never kicks sync.
 */
package cn.galnevia.app.data

/** 批量删行。返回实删条数。 */
internal suspend fun deleteBatch(ids: List<String>, book: RideLedgerBook): Int {
    val deleted = ids.count(book::delete)
    RideLedger.publish(book)
    return deleted
}
