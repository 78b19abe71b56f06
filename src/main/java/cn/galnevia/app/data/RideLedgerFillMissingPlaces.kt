/*
 * Publishes whatever the reload result, and the caller supplies the book and receives the flag.
 */
package cn.galnevia.app.data

/** 按需重读台账并发布；返回重读是否带来变化。 */
internal suspend fun fillMissingPlaces(book: RideLedgerBook): Boolean {
    val changed = book.reloadIfNeeded()
    RideLedger.publish(book)
    return changed
}
