/*
 * Derives, from a club detail and the current time, one set of flags that pages read to decide
 * what to render or disable. The companion factory turns the card's role and joined flag into a
 * role and picks a preset for that role. A status of exactly "public" gates joining, commenting
 * and sharing.
 */
package cn.galnevia.app.data

import java.time.Instant

/**
 * 社团入口的完整权限形状。
 * 各页读字段决定渲染/禁用，不再散落角色相等判断。
 */
data class ClubAccess(
    val role: ClubRole,
    val canJoin: Boolean = false,
    val canLeave: Boolean = false,
    val canReport: Boolean = false,
    val showContact: Boolean = false,
    val canReportContact: Boolean = false,
    val showMembers: Boolean = false,
    val showComments: Boolean = false,
    val canComment: Boolean = false,
    val canManage: Boolean = false,
    val canShare: Boolean = false,
    /** 权限锁定区段标题：非空 = 展示锁定占位，此身份拿不到这些数据。 */
    val lockedTitle: String? = null,
) {
    companion object {
        /** 按身份 × status 计算权限：canJoin/canComment/canShare 仅 public 为真；
         *  canReport 不按 status 压制。 */
        fun of(d: ClubDetail, now: Instant = Instant.now()): ClubAccess {
            val role = ClubRole.of(d.card.myRole, d.card.joined)
            val open = d.card.status == "public"
            // Each branch sets canShare to false, but the trailing copy replaces it with open, so
            // for a public club every role ends with canShare true.
            return when (role) {
                // For non-members, lockedTitle names what stays hidden: with a contact present
                // only members and comments are locked, otherwise the WeChat group join method is
                // listed too.
                ClubRole.NONE -> ClubAccess(
                    role = role, canJoin = open, canLeave = false, canReport = true,
                    showContact = d.contact != null, canReportContact = false,
                    showMembers = false, showComments = false, canComment = false,
                    canManage = false, canShare = false,
                    lockedTitle = if (d.contact != null) "成员和留言" else "微信群加入方式、成员和留言",
                )
                ClubRole.MEMBER -> ClubAccess(
                    role = role, canJoin = false, canLeave = true, canReport = true,
                    showContact = d.contact != null,
                    // 联系方式没有有效内容时不给举报按钮
                    canReportContact = d.contact?.let { ClubContactRules.hasAnything(it, now) } ?: false,
                    showMembers = true, showComments = true, canComment = open,
                    canManage = false, canShare = false, lockedTitle = null,
                )
                // Owners can manage the club and always see the contact section, but they get no
                // report buttons.
                ClubRole.OWNER -> ClubAccess(
                    role = role, canJoin = false, canLeave = false, canReport = false,
                    showContact = true, canReportContact = false,
                    showMembers = true, showComments = true, canComment = open,
                    canManage = true, canShare = false, lockedTitle = null,
                )
            }.copy(canShare = open)
        }
    }
}
