/*
 * Builds a club's share link and plain-text fallback from its id, invite code, name, city and
 * member count.
 */
package cn.galnevia.app.ui.clubs

import cn.galnevia.app.ui.share.ShareLink

/** 俱乐部分享链（/c 落地页）。 */
internal object ClubShare {
    fun link(id: String, name: String, cityName: String, memberCount: Int, inviteCode: String): ShareLink {
        val subtitle = buildString {
            // A blank city is dropped, giving just "12 位成员"; otherwise "北京 · 12 位成员".
            if (cityName.trim().isNotEmpty()) append("${cityName.trim()} · ")
            append("$memberCount 位成员")
        }
        // i= 携带邀请码
        return ShareLink("https://app.example/c/$id?i=$inviteCode", ShareLink.clipTitle(name.trim()), subtitle)
    }

    fun fallbackText(name: String, url: String) = "「${name.trim()}」· 山行摩托俱乐部 $url"
}
