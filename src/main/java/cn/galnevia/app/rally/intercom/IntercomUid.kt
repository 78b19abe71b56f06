package cn.galnevia.app.rally.intercom

/**
 * Converts uids between the SDK's signed 32-bit form and an unsigned Long.
 */
object IntercomUid {
    /** The uid used for the echo-test loopback. */
    const val ECHO_LOOPBACK = 0xFFFFFFFFL

    /**
     * Masking undoes sign extension, so SDK uid -1 becomes 4294967295, equal to ECHO_LOOPBACK.
     */
    fun fromSdk(uid: Int): Long = uid.toLong() and 0xFFFFFFFFL

    fun toSdk(uid: Long): Int = (uid and 0xFFFFFFFFL).toInt()
}
