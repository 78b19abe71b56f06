/*
 * Builds the rows shown in the intercom list: the local user's row always comes first, followed by
 * one row per roster peer. Each row is matched to a group member by account, which supplies the
 * nickname, the initiator flag and the avatar. Peers are first ordered by uid and then stably
 * sorted so that speaking rows come before silent ones, with names compared by the Chinese
 * collator within each group. Mute state from the roster stops a peer from counting as speaking.
 */
package cn.galnevia.app.rally.intercom

import cn.galnevia.app.data.RallyMember
import java.text.Collator
import java.util.Locale

/**
 * 把花名册 + 说话集合 + 组员表,组装成「自己置顶」的行列表。
 *
 * 其余人先按音频 uid 排一遍,再稳定排序:正在说话的在前,其次按名字(简体中文排序规则)排;名字相同时保持 uid 顺序。
 */
object IntercomRows {
    // 按简体中文排序规则比较成员名
    private val collator: Collator = Collator.getInstance(Locale.CHINA)

    /**
     * A null or empty account returns null without scanning, so an unidentified peer never matches
     * a member whose userId is empty.
     */
    private fun findMember(members: List<RallyMember>, account: String?): RallyMember? {
        // Otherwise this is a linear scan that returns the first member whose userId equals the
        // account.
        if (account.isNullOrEmpty()) return null
        return members.firstOrNull { it.userId == account }
    }

    /** 组员表里有 nickname(去掉首尾空白后非空)就用,否则用 [fallback]。 */
    private fun displayName(member: RallyMember?, fallback: String): String =
        member?.nickname?.trim().orEmpty().ifEmpty { fallback }

    fun build(
        roster: IntercomRoster,
        speakingUids: Set<Long>,
        meSpeaking: Boolean,
        micMuted: Boolean,
        members: List<RallyMember>,
        meUserId: String?,
        meFallbackName: String,
    ): List<IntercomRow> {
        val me = findMember(members, meUserId)
        // The local row has no uid, and its id falls back to the literal "me" when meUserId is
        // null; canAct is false for it because isMe is true.
        val meRow = IntercomRow(
            id = meUserId ?: "me",
            uid = null,
            account = meUserId,
            name = displayName(me, meFallbackName),
            isMe = true,
            isInitiator = me?.isInitiator ?: false,
            // 静音时自己不算在说话
            speaking = meSpeaking && !micMuted,
            muted = micMuted,
            avatarUrl = me?.avatarUrl,
        )
        val others = roster.peers.values
            .sortedBy { it.uid }
            .map { p ->
                val member = findMember(members, p.account)
                // A peer without an account gets an id built from its uid, so uid 42 becomes
                // "uid:42".
                IntercomRow(
                    id = p.account ?: "uid:${p.uid}",
                    uid = p.uid,
                    account = p.account,
                    name = displayName(
                        member,
                        // 别人昵称缺失:有身份(account)的给通用称呼「野径骑手」,连身份都没对齐的给「队友」
                        if (p.account == null) "队友" else "野径骑手",
                    ),
                    isMe = false,
                    isInitiator = member?.isInitiator ?: false,
                    speaking = speakingUids.contains(p.uid) && !roster.isMuted(p.account),
                    muted = roster.isMuted(p.account),
                    avatarUrl = member?.avatarUrl,
                )
            }
            .sortedWith(Comparator { a, b ->
                if (a.speaking != b.speaking) return@Comparator if (a.speaking) -1 else 1
                // When speaking is equal, the collator decides; a result of 0 keeps the earlier
                // uid order because sortedWith is stable. For example, A (uid 3, speaking), B (uid
                // 1, silent) and C (uid 2, silent, same name as B) end up as A, B, C.
                collator.compare(a.name, b.name)
            })
        // The local row is added after sorting, so it is never moved by the speaking or name
        // order.
        return listOf(meRow) + others
    }
}
