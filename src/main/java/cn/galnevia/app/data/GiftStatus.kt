/*
 * Parses server status strings, and null or unknown values become EXPIRED.
 */
package cn.galnevia.app.data

enum class GiftStatus {
    UNUSED, USED, EXPIRED;

    companion object {
        fun of(raw: String?): GiftStatus = when (raw) {
            "unused" -> UNUSED
            "used" -> USED
            else -> EXPIRED
        }
    }
}
