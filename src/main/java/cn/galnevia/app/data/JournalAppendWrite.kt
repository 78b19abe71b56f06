/*
 * Appends one track point as a JSON line to the session file; any failure is only logged.
 */
package cn.galnevia.app.data

import android.util.Log
import kotlinx.serialization.encodeToString

private suspend fun journalAppendWrite(p: TrackPoint) {
    try {
        TrackStore.sessionFile().appendText(trackJson.encodeToString(p) + "\n")
    } catch (t: Throwable) {
        Log.d("TrackStore", "会话日志追加失败: ${t.message}")
    }
}
