/*
 * Merges local and remote ride ledger lists by id, where the entry with the later updatedAt wins.
 * Local entries are offered first and remote ones second, so the tie rules in offer decide equal
 * timestamps. Tombstones older than thirty days are dropped, and the result is sorted newest
 * first.
 */
package cn.galnevia.app.data

import java.util.LinkedHashMap

object RideLedgerMerge {

    const val TOMBSTONE_MS: Long = 30L * 24 * 60 * 60 * 1000

    fun merge(
        local: List<RideLedgerEntry>,
        remote: List<RideLedgerEntry>,
        now: Long,
    ): List<RideLedgerEntry> {
        val byId = LinkedHashMap<String, RideLedgerEntry>()
        for (e in local) offer(byId, e, fromRemote = false)
        for (e in remote) offer(byId, e, fromRemote = true)
        // A tombstone exactly thirty days old is kept, because the check is strictly greater.
        return byId.values
            .filter { !(it.isDeleted && (now - it.updatedAt) > TOMBSTONE_MS) }
            .sortedWith(RideLedgerEntry.NEWEST_FIRST)
    }

    private fun offer(
        byId: LinkedHashMap<String, RideLedgerEntry>,
        e: RideLedgerEntry,
        fromRemote: Boolean,
    ) {
        val old = byId[e.id]
        if (old == null) { byId[e.id] = e; return }
        // 时间戳相同时：已删的旧记录保留；否则新来的删除胜出，都未删则远端胜出
        val incomingWins = if (e.updatedAt != old.updatedAt) e.updatedAt > old.updatedAt else {
            if (old.isDeleted) false
            else if (e.isDeleted) true
            else fromRemote
        }
        // With winner extra {a=1} and loser extra {a=0, b=2}, the merged extra is {a=1, b=2}.
        val winner = if (incomingWins) e else old
        val loser = if (incomingWins) old else e
        // 胜者整行覆盖，但并入败者的 extra（同键以胜者为准）；胜者为墓碑时不合并
        val merged = if (loser.extra.isEmpty() || winner.isDeleted) winner
        else winner.copy(extra = loser.extra + winner.extra)
        byId[e.id] = merged
    }

    private fun RideLedgerEntry.norm() = copy(owner = null)

    /**
     * Ignores owner and list order by clearing owner and sorting by id before comparing the lists
     * element by element.
     */
    fun same(a: List<RideLedgerEntry>, b: List<RideLedgerEntry>): Boolean {
        fun sig(list: List<RideLedgerEntry>) = list.map { it.norm() }.sortedBy { it.id }
        return sig(a) == sig(b)
    }
}
