/*
 * Purges the book, publishes unconditionally and returns the count that purge reports.
 */
package cn.galnevia.app.data

// 清空账本
suspend fun purgeAllRows(): Int {
    val load = RideLedger.book()
    val kept = load.purge()
    RideLedger.publish(load)
    return kept
}
