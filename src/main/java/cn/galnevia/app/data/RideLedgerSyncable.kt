/*
 * Collects an account's syncable entries, then publishes the book before returning them.
 */
package cn.galnevia.app.data

internal fun RideLedgerBook.syncableAndPublish(account: String): List<RideLedgerEntry> {
    val out = syncable(account); RideLedger.publish(this); return out
}
