/*
 * Writes the stop time to the stopped-marker file; write failures are only logged.
 */
package cn.galnevia.app.data

import android.util.Log

private suspend fun markSessionStoppedWrite(atMs: Long) {
    try {
        TrackStore.dir().mkdirs()
        TrackStore.stoppedFile().writeText(atMs.toString())
    } catch (t: Throwable) {
        Log.d("TrackStore", "停止标记写入失败: ${t.message}")
    }
}
