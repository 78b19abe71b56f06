/*
 * Holds one club member's profile, with defaults for absent fields; isOwner is true only when role
 * is exactly "owner".
 */
package cn.galnevia.app.data

data class ClubMember(
    val userId: String,
    val nickname: String = "",
    val role: String = "member",     // owner / member
    val level: Int = 0,
    val isMember: Boolean = false,
    val tags: List<ClubMemberTag> = emptyList(),
    val vehicleName: String? = null,
    val levelTitle: String = "",
    val avatarUrl: String? = null,
) {
    val isOwner: Boolean get() = role == "owner"
}
