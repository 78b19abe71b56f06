package cn.galnevia.app.data

enum class ClubRole {
    NONE, MEMBER, OWNER;

    companion object {
        /** raw 为 owner / member 时直接采用 否则按 joined 判定 */
        fun of(raw: String?, joined: Boolean): ClubRole = when {
            // An explicit raw role outranks joined; other raw values fall back to joined.
            raw == "owner" -> OWNER
            raw == "member" -> MEMBER
            joined -> MEMBER
            else -> NONE
        }
    }
}
