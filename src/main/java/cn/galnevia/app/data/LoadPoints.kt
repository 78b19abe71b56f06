/*
 * Reads a track's saved points file and returns an empty list when the file is missing or cannot
 * be decoded.
 */
package cn.galnevia.app.data

import android.util.Log

suspend fun loadPoints(id: String): List<TrackPoint> {
    val f = TrackStore.pointsFile(id)
    if (!f.exists()) return emptyList()
    return try {
        trackJson.decodeFromString(f.readText())
    } catch (t: Throwable) {
        Log.d("TrackStore", "点文件解码失败 $id: ${t.message}")
        emptyList()
    }
}
