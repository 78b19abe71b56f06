/*
 * Creates the ledger book on ride-ledger.json in the app files directory, with debug logging, then
 * stores it, publishes it and completes ready.
 */
package cn.galnevia.app.data

import android.content.Context
import android.util.Log
import java.io.File

// === 初始化 ===

internal fun initLedger(app: Context) {
    val b = RideLedgerBook(File(app.filesDir, "ride-ledger.json"), log = { Log.d("RideLedger", it) })
    RideLedger.bookRef = b
    RideLedger.publish(b)
    // ready is completed last, after bookRef is set and the book is published.
    RideLedger.ready.complete(b)
}
