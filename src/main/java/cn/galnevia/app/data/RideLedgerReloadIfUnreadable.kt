/*
 * A readable book is left untouched and nothing is published.
 */
package cn.galnevia.app.data

// 账本读不了时重读盘并发布
suspend fun reloadIfUnreadable() {
    val load = RideLedger.book()
    if (!load.readable) {
        load.reloadIfNeeded()
        RideLedger.publish(load)
    }
}
