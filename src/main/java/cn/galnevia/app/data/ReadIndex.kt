/*
 * Loads the track list from index.json in the store directory; a missing or undecodable file gives
 * an empty list.
 */
package cn.galnevia.app.data

import android.util.Log
import java.io.File

suspend fun readIndex(): List<RecordedTrack> {
    val f = File(TrackStore.dir(), "index.json")
    if (!f.exists()) return emptyList()
    return try {
        trackJson.decodeFromString(f.readText())
    } catch (t: Throwable) {
        Log.d("TrackStore", "索引解码失败: ${t.message}")
        emptyList()
    }
}
