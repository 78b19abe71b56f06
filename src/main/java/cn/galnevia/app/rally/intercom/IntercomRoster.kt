/*
 * Immutable roster of remote peers, speaking deadlines and muted accounts, where every change
 * returns a new copy. Volume samples at or above the threshold push a speaking deadline 800 ms
 * past now, and isSpeaking and meSpeaking compare it with the current time, so talk state lapses
 * without an explicit clear. Mutes are keyed by account, so a peer is muted only after bind links
 * its uid to an account.
 */
package cn.galnevia.app.rally.intercom

/** 对讲房间名单：对方成员、说话状态与静音名单的不可变快照。 */
data class IntercomRoster(
    /** 非本人成员：uid → 成员。 */
    val peers: Map<Long, Peer> = emptyMap(),
    /** 本机(uid=0)说话状态到期时刻。 */
    val meSpeakingUntilMs: Long? = null,
    /** 车手静音了谁。key=account。 */
    val mutedAccounts: Set<String> = emptySet(),
) {
    data class Peer(val uid: Long, val account: String?, val speakingUntilMs: Long?)

    val otherCount: Int get() = peers.size

    /**
     * Rejoining keeps an existing peer, preserving its bound account and speaking deadline.
     */
    fun joined(uid: Long): IntercomRoster = if (uid in peers) this else copy(peers = peers + (uid to Peer(uid, null, null)))
    fun left(uid: Long): IntercomRoster = copy(peers = peers - uid)

    /** uid ↔ account 绑定：非空才绑。 */
    fun bind(uid: Long, account: String): IntercomRoster {
        if (account.isEmpty()) return this
        val p = peers[uid] ?: Peer(uid, null, null)
        return copy(peers = peers + (uid to p.copy(account = account)))
    }

    /** 声量阈值 + 保活。uid=0 即本机。 */
    fun applyVolumes(volumes: List<IntercomVolume>, nowMs: Long): IntercomRoster {
        var next = this
        for (v in volumes) {
            // Example: volume 25 at now=1000 sets the deadline to 1800, while volume 19 leaves it
            // unchanged.
            if (v.volume < SPEAKING_THRESHOLD) continue
            val until = nowMs + SPEAKING_HOLD_MS
            if (v.uid == LOCAL_UID) {
                next = next.copy(meSpeakingUntilMs = until)
            } else {
                // Volumes for uids not yet joined are ignored rather than creating peers.
                val p = next.peers[v.uid] ?: continue
                next = next.copy(peers = next.peers + (v.uid to p.copy(speakingUntilMs = until)))
            }
        }
        return next
    }

    fun isSpeaking(uid: Long, nowMs: Long): Boolean {
        val until = peers[uid]?.speakingUntilMs
        return until != null && until > nowMs
    }
    /**
     * A null deadline becomes Long.MIN_VALUE, so it never counts as speaking.
     */
    fun meSpeaking(nowMs: Long): Boolean = (meSpeakingUntilMs ?: Long.MIN_VALUE) > nowMs

    fun setMuted(account: String, muted: Boolean): IntercomRoster =
        copy(mutedAccounts = if (muted) mutedAccounts + account else mutedAccounts - account)
    fun isMuted(account: String?): Boolean = account != null && account in mutedAccounts
    fun shouldMute(uid: Long): Boolean = isMuted(peers[uid]?.account)

    /** 清掉成员与说话状态，不抹静音名单。 */
    fun reset(): IntercomRoster = copy(peers = emptyMap(), meSpeakingUntilMs = null)
    /** 清空静音名单。 */
    fun clearMutes(): IntercomRoster = copy(mutedAccounts = emptySet())

    companion object {
        const val LOCAL_UID = 0L
        /** 声量达到此值才算在说话。 */
        const val SPEAKING_THRESHOLD = 20
        const val SPEAKING_HOLD_MS = 800L
    }
}
