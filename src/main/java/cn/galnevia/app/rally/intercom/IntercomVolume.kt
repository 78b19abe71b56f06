package cn.galnevia.app.rally.intercom

/** One user's audio level. */
data class IntercomVolume(val uid: Long, val volume: Int)
