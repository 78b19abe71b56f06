/*
 * Every change follows one path: check readable, build a new list from entries, and hand it to
 * write, which re-sorts memory newest first and rewrites the whole file through a temporary file.
 * On disk, decoded rows sorted by id are followed by the JSON elements that failed to decode, so a
 * rewrite keeps those elements. Rows are matched by id, by lowercased trackId and by owner, and
 * ownerless rows are claimed by the first account that syncs. backfill loads points outside the
 * monitor and re-checks ids under it before writing.
 */
package cn.galnevia.app.data

import java.io.File
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * 骑行台账本体:一份 JSON 文件(条目含 owner,读不懂的元素原样保留)。
 *
 * 文件读不出来时 [readable] 为 false,这时一律不写盘,免得拿空账本覆盖旧数据;
 * [reloadIfNeeded] 可再读一次。所有改动由 [RideLedger] 在台账线程上串行调用。
 */
class RideLedgerBook(private val file: File, private val log: (String) -> Unit = {}) {

    /** 全部行(含墓碑),新的在前。 */
    var entries: List<RideLedgerEntry> = emptyList()
        private set

    var readable: Boolean = true
        private set

    // Array elements that RideLedgerWire could not decode; they are written back after the rows on
    // every save.
    private var passthrough: List<JsonElement> = emptyList()

    init { read() }

    private fun read() {
        // A missing file is an empty, readable ledger, so the first write creates it.
        if (!file.exists()) { entries = emptyList(); passthrough = emptyList(); readable = true; return }
        // A parse error and a top level that is not an array both give null; entries and
        // passthrough then keep their prior values.
        val arr = runCatching { Json.parseToJsonElement(file.readText()) as? JsonArray }.getOrNull()
        if (arr == null) {
            readable = false
            log("ledger unreadable: ${file.name}")
            return
        }
        val rows = ArrayList<RideLedgerEntry>(); val rest = ArrayList<JsonElement>()
        for (el in arr) { val e = RideLedgerWire.decodeEntry(el, true); if (e != null) rows.add(e) else rest.add(el) }
        entries = rows.sortedWith(RideLedgerEntry.NEWEST_FIRST)
        passthrough = rest
        readable = true
    }

    private fun write(next: List<RideLedgerEntry>) {
        entries = next.sortedWith(RideLedgerEntry.NEWEST_FIRST)
        // Memory is updated before the readable check, so on an unreadable ledger a change would
        // stay in memory only.
        if (!readable) return
        // Rows go to disk sorted by id, unlike the newest-first order in memory, followed by the
        // passthrough elements.
        val arr = JsonArray(entries.sortedBy { it.id }.map { RideLedgerWire.encodeEntry(it, true) } + passthrough)
        val tmp = File(file.parentFile, file.name + ".tmp")
        runCatching {
            file.parentFile?.mkdirs()
            tmp.writeText(arr.toString())
            // When the rename does not replace an existing file, the old file is deleted and the
            // rename is tried once more; any exception is only logged.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }.onFailure { log("ledger write failed: ${it.message}") }
    }

    /** 读不出来的账本再读一次;读出来了返回 true。 */
    @Synchronized
    fun reloadIfNeeded(): Boolean {
        if (readable) return false
        read()
        return readable
    }

    /** 该轨迹的行(不含墓碑)。 */
    @Synchronized
    fun entryForTrack(trackId: String): RideLedgerEntry? =
        entries.firstOrNull { !it.isDeleted && it.trackId == trackId.lowercase() }

    /** 新行入账;同 id 已有(含墓碑)或账本读不出来时不入。 */
    @Synchronized
    fun insert(e: RideLedgerEntry): Boolean {
        // The id check includes tombstones, so a deleted row cannot be re-added under the same id.
        if (!readable || entries.any { it.id == e.id }) return false
        write(entries + e)
        return true
    }

    /** 按 [RideLedgerMerge] 的规则并入多行;返回有变化的行数。 */
    @Synchronized
    fun insertAll(list: List<RideLedgerEntry>): Int {
        if (!readable || list.isEmpty()) return 0
        val merged = RideLedgerMerge.merge(entries, list, System.currentTimeMillis())
        val before = entries.associateBy { it.id }
        // A merged row counts as changed when its id is new or when it differs, by data-class
        // equality, from the stored row with that id.
        val changed = merged.count { before[it.id] != it }
        if (changed > 0) write(merged)
        return changed
    }

    /** 删行:留墓碑,同步时把删除带上云。 */
    @Synchronized
    fun delete(id: String): Boolean {
        val e = entries.firstOrNull { it.id == id && !it.isDeleted } ?: return false
        // The lookup runs first; a missing live row and an unreadable ledger both return false.
        if (!readable) return false
        val tomb = RideLedgerMath.tombstone(e, System.currentTimeMillis())
        write(entries.map { if (it.id == id) tomb else it })
        return true
    }

    /** 轨迹删掉了:行留着(计入生涯),只去掉轨迹附着。 */
    @Synchronized
    fun detachTrack(trackId: String): Boolean {
        val tid = trackId.lowercase()
        if (!readable || entries.none { it.trackId == tid && !it.isDeleted }) return false
        val now = System.currentTimeMillis()
        write(entries.map { if (it.trackId == tid && !it.isDeleted) it.copy(trackId = null, updatedAt = now) else it })
        return true
    }

    /** 把复刻的路线记到这条轨迹的行上。 */
    @Synchronized
    fun markReplicate(trackId: String, routeId: String, now: Long): Boolean {
        val tid = trackId.lowercase()
        val e = entries.firstOrNull { it.trackId == tid && !it.isDeleted } ?: return false
        // If the same route is already recorded, nothing is written and the result is false.
        if (!readable || e.replicateRouteId == routeId) return false
        write(entries.map { if (it.id == e.id) it.copy(replicateRouteId = routeId, updatedAt = now) else it })
        return true
    }

    /** 清空本机账本;返回留下的墓碑数(清空时不留)。 */
    @Synchronized
    fun purge(): Int {
        entries = emptyList()
        passthrough = emptyList()
        // Clearing also resets readable, so an unreadable file is discarded rather than retried;
        // the return value is always 0.
        readable = true
        file.delete()
        return 0
    }

    /** [account] 名下(及无主)可上云的行,含墓碑;无主的行就此归到 [account]。 */
    @Synchronized
    fun syncable(account: String): List<RideLedgerEntry> {
        if (!readable) return emptyList()
        // Ownerless rows are stamped with account and persisted before filtering, so they are
        // returned now and belong to account from then on.
        if (entries.any { it.owner == null }) write(entries.map { if (it.owner == null) it.copy(owner = account) else it })
        return entries.filter { it.owner == account }
    }

    /** 落地云端合并后的 [account] 名下行(别人的行不动);过期墓碑丢掉。有变化返回 true。 */
    @Synchronized
    fun cloudAdopt(merged: List<RideLedgerEntry>, account: String, now: Long): Boolean {
        if (!readable) return false
        val mine = merged.map { it.copy(owner = account) }
            .filter { !(it.isDeleted && now - it.updatedAt > RideLedgerMerge.TOMBSTONE_MS) }
        // Ownerless rows are excluded here, so after adoption they exist only as account's rows
        // taken from merged.
        val others = entries.filter { it.owner != null && it.owner != account }
        val next = others + mine
        // The comparison covers account's rows plus the ownerless ones; when RideLedgerMerge.same
        // reports no difference, nothing is written.
        if (RideLedgerMerge.same(entries.filter { it.owner == account || it.owner == null }, mine)) return false
        write(next)
        return true
    }

    /** 云端拉回、本机还没有行的轨迹补行;返回补了几行。 */
    @Synchronized
    fun adoptCloudTracks(
        pulled: List<Pair<RecordedTrack, List<TrackPoint>>>, owner: String, photoCount: (String) -> Int,
        hardG: Double, zone: TimeZone,
    ): Int {
        if (!readable) return 0
        // Both trackIds and row ids count as known, tombstones included, so a track whose row was
        // deleted is not added again.
        val known = entries.mapNotNull { it.trackId }.toSet() + entries.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        // Cloud track ids are lowercased before the lookup, matching the lowercased trackIds
        // stored in rows.
        val add = pulled.filter { (t, _) -> t.id.lowercase() !in known }
            .map { (t, pts) -> RideLedgerMath.entry(t, pts, "record", owner, null, null, photoCount(t.id), hardG, zone, now) }
        if (add.isNotEmpty()) write(entries + add)
        return add.size
    }

    /** 首次用台账时,用本机已有的轨迹补行(已有行的、删过的都跳过);返回补了几行。 */
    suspend fun backfill(
        tracks: List<RecordedTrack>,
        load: suspend (String) -> List<TrackPoint>,
        make: (RecordedTrack, List<TrackPoint>) -> RideLedgerEntry,
    ): Int {
        if (!readable) return 0
        // The known set is taken under the monitor, but loading suspends, so it has to run outside
        // the monitor.
        val known = synchronized(this) { entries.mapNotNull { it.trackId }.toSet() + entries.map { it.id }.toSet() }
        // Tracks must also pass RiderStats.admits on their distance in metres, truncated to a
        // Long.
        val add = tracks.filter { it.id.lowercase() !in known && RiderStats.admits(it.distanceM.toLong(), true) }
            .map { make(it, load(it.id)) }
        if (add.isEmpty()) return 0
        // Entries may have changed while points were loading, so ids are checked again under the
        // monitor before writing.
        synchronized(this) { write(entries + add.filter { a -> entries.none { it.id == a.id } }) }
        return add.size
    }

    /** 账本读得出来,才能判哪些行要补地名。 */
    fun onPlacesDecided(): Boolean = readable

    /** 要补经过省市的行(见 [missingPlaceRows],最多 [RideLedger.PLACE_FILL_LIMIT] 条)。 */
    fun rowsToFill(account: String?): List<RideLedgerEntry> =
        missingPlaceRows(account, RideLedger.PLACE_FILL_LIMIT) { TrackStore.hasPoints(it) }

    /** [account] 名下到期该补地名、本机还有轨迹点的行,新的在前,最多 [limit] 条。 */
    @Synchronized
    fun missingPlaceRows(account: String?, limit: Int, hasPoints: (String) -> Boolean): List<RideLedgerEntry> {
        val now = System.currentTimeMillis()
        // Entries are already newest first, so the sequence stops after the first limit matches in
        // that order.
        return entries.asSequence()
            .filter { !it.isDeleted && (it.owner == null || it.owner == account) }
            .filter { RideLedgerMath.placeFillDue(it, now) }
            .filter { it.trackId?.let(hasPoints) == true }
            .take(limit).toList()
    }

    /** 写入经过的省 / 市;两者都空时不写。 */
    @Synchronized
    fun applyPlaces(id: String, provinces: List<String>, cities: List<String>): Boolean {
        // With both lists empty nothing is stamped, so placesTriedAt keeps its old value.
        if (!readable || (provinces.isEmpty() && cities.isEmpty())) return false
        val e = entries.firstOrNull { it.id == id && !it.isDeleted } ?: return false
        val now = System.currentTimeMillis()
        write(entries.map { if (it.id == e.id) it.copy(provinces = provinces, cities = cities, placesTriedAt = now, updatedAt = now) else it })
        return true
    }

    /** 记下已尝试补地名:境外的不再重试,其余过 [RideLedgerMath.PLACES_RETRY_MS] 再试。 */
    @Synchronized
    fun markPlacesTried(id: String, abroad: Boolean): Boolean {
        if (!readable) return false
        val e = entries.firstOrNull { it.id == id && !it.isDeleted } ?: return false
        val now = System.currentTimeMillis()
        // Abroad rows get the PLACES_NO_RETRY value in place of a time, and other rows record now;
        // updatedAt is set to now either way.
        val at = if (abroad) RideLedgerMath.PLACES_NO_RETRY else now
        write(entries.map { if (it.id == e.id) it.copy(placesTriedAt = at, updatedAt = now) else it })
        return true
    }
}
