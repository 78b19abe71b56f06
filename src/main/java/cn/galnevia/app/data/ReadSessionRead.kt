/*
 * Reads the session journal lines and the optional stop marker, then passes both to
 * TrackSessionLog.parse; a missing journal gives null.
 */
package cn.galnevia.app.data

suspend fun readSessionRead(): PendingSession? {
    val f = TrackStore.sessionFile()
    if (!f.exists()) return null
    // An unreadable journal is parsed as having no lines instead of throwing.
    val lines = runCatching { f.readLines() }.getOrElse { emptyList() }
    val stopped = TrackStore.stoppedFile().takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrDefault("") }
    return TrackSessionLog.parse(lines, stopped)
}
