/*
 * Groups a build's version, size in bytes, SHA-256 digest, URL and notes.
 */
package cn.galnevia.app.data

data class AndroidLatest(
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
    val notes: List<String>,
)
