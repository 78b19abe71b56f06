package cn.galnevia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates the nickname. The network half runs through [PhoneGate.guarded]; [renameApply]
 * applies or drops the outcome on the main thread, under the session token read at entry.
 */
internal suspend fun rename(name: String, tok: String?, onDone: (Result<String>) -> Unit) {
    // Failures, including the gate's, become a Result so onDone always runs.
    val r = runCatching { PhoneGate.guarded(false) { renameRequest(name) } }
    // Switching to Main first keeps the token check and nickname update on one thread.
    withContext(Dispatchers.Main) { renameApply(tok, r, onDone) }
}
