/*
 * Decides, without side effects, how a vehicle list and its photos are reconciled between this
 * device and a remote copy. Local edits go through diffGarage, which stamps updatedAt and writes
 * tombstones. mergeGarage then combines local and remote docs with per-vehicle last-write-wins and
 * tombstones. Photo decisions compare the local fingerprint with the last synced SyncMark, in
 * pullAction for a single row, in planPhotos for the whole set and in idsToPush for the upload
 * queue. backoffMs gives the retry delay after consecutive failures.
 */
package cn.galnevia.app.data

/**
 * 车辆云同步里的纯决策逻辑：拉取分支、合并、逆向差异合成、照片计划、退避间隔、上传筛选。
 * 纯对象：不 import android、不持状态。
 */
object CloudSyncLogic {

    /** 墓碑保留 30 天。 */
    const val TOMBSTONE_TTL_MS = 30L * 24 * 3600 * 1000

    /**
     * 拉取时对一辆车的照片采取的动作。
     *  - [INSERT]：本机没有这辆车的照片。
     *  - [REPLACE]：本机没动且远端版本更新，覆盖本机照片。
     *  - [REMOVE]：墓碑，删除本机照片。
     *  - [SKIP]：不动（包括本机之后又改过的情况）。
     */
    enum class PullAction { INSERT, REPLACE, REMOVE, SKIP }

    /**
     * 按拉取到的指纹信号决定动作。当 [deleted] 为 true 时忽略指纹（墓碑）。
     * 未带原因的 SKIP 涵盖两种情况：用户已改（mark.fp != localFp）和无改动（远端=本地）。
     */
    fun pullAction(
        deleted: Boolean,
        unreadable: Boolean,
        version: Int,
        localFp: String?,
        mark: SyncMark?,
        remoteFp: String?,
    ): PullAction = when {
        // Unreadable rows are checked before the tombstone, so even a deleted row cannot remove a
        // local photo when it is unreadable.
        unreadable -> PullAction.SKIP
        deleted -> if (localFp != null) PullAction.REMOVE else PullAction.SKIP
        remoteFp == null -> PullAction.SKIP
        localFp == null -> PullAction.INSERT
        mark == null -> PullAction.SKIP                // 本机的 fp 没有可信 mark
        // For example, mark.ver 3 with an incoming version 3 skips, while version 4 goes on to the
        // fingerprint checks.
        mark.ver >= version -> PullAction.SKIP         // 已同步或更新，不需要拉取
        localFp != mark.fp -> PullAction.SKIP          // 本地之后又改过：本轮不动
        // This is reached only when the local fp still equals the mark's fp, and a remote fp equal
        // to it means there is nothing to pull.
        remoteFp != localFp -> PullAction.REPLACE      // 本机没动 + 远端更新 -> 拉取覆盖
        else -> PullAction.SKIP
    }

    /**
     * 照片上传队列的筛选条件：本机指纹与最近已同步指纹不同的车辆。
     */
    fun idsToPush(local: Map<String, String>, marks: Map<String, SyncMark>): List<String> =
        local.filterNot { (id, fp) -> marks[id]?.fp == fp }.keys.toList()

    /**
     * 按新到旧排序候选（ID 与时间戳）并保留前 [max] 个。返回要保留的 ID 集合。
     */
    fun keepNewest(candidates: List<Pair<String, Long>>, max: Int): Set<String> =
        candidates.sortedByDescending { it.second }.take(max).map { it.first }.toSet()

    /** 车辆差异合成的结果 + 是否真有变化。 */
    data class GarageDiff(
        val vehicles: List<Vehicle>,
        val deleted: Map<String, Long>,
        val currentAt: Long,
        val changed: Boolean,
    )

    /**
     * 本机与远端车辆 doc 的合并：
     *  - 墓碑取 max，时间不早于车辆 [updatedAt] 的墓碑删除该车。
     *  - 车辆按每车 [updatedAt] 的 last-write-wins。
     *  - 远端 [currentAt] 更新且远端当前车辆仍在列表里时，采用远端的当前车辆并将其置顶。
     *  - 过期墓碑（早于 now - [TOMBSTONE_TTL_MS]）被丢弃。
     */
    fun mergeGarage(local: GarageDoc, remote: GarageDoc?, now: Long): GarageDoc {
        // With no remote doc, local is returned as is, so its old tombstones are not pruned on
        // this path.
        if (remote == null) return local
        // Tombstone keys are unioned and the later time wins, with a side that lacks the key
        // counting as 0.
        val deleted = (local.deleted.keys + remote.deleted.keys).associateWith {
            maxOf(local.deleted[it] ?: 0L, remote.deleted[it] ?: 0L)
        }
        // LinkedHashMap keeps local order first and appends remote-only vehicles, and replacing an
        // existing key keeps its position.
        val byId = LinkedHashMap<String, Vehicle>()
        for (v in local.vehicles) byId[v.id] = v
        for (v in remote.vehicles) {
            val cur = byId[v.id]
            // A tie on updatedAt keeps the local copy.
            if (cur == null || v.updatedAt > cur.updatedAt) byId[v.id] = v
        }
        // A tombstone equal to updatedAt still deletes. A vehicle at 100 is dropped by a tombstone
        // at 100 but kept against one at 99.
        var vehicles = byId.values.filterNot { v -> deleted[v.id]?.let { it >= v.updatedAt } == true }
        var currentAt = local.currentAt
        val remoteCurrent = remote.currentId
        if (remote.currentAt > local.currentAt && remoteCurrent != null &&
            vehicles.any { it.id == remoteCurrent }
        ) {
            currentAt = remote.currentAt
            // 稳定分区：选中的这辆置顶
            vehicles = vehicles.filter { it.id == remoteCurrent } + vehicles.filterNot { it.id == remoteCurrent }
        }
        // currentId always comes from the first vehicle, so list order carries the selection, and
        // it is null when the list is empty.
        return GarageDoc(
            vehicles = vehicles,
            deleted = deleted.filterValues { it >= now - TOMBSTONE_TTL_MS },
            currentId = vehicles.firstOrNull()?.id,
            currentAt = currentAt,
        )
    }

    /** 按内容比较两个车辆 doc（字段级，不是字符串），不计 photoPath。 */
    fun sameGarage(a: GarageDoc?, b: GarageDoc?): Boolean {
        // Two nulls compare equal, and a single null does not.
        if (a == null || b == null) return a == b
        // Sorting by id ignores order except for the first vehicle, which is compared separately
        // because it is the current one. currentAt is not compared.
        return a.vehicles.map { it.copy(photoPath = null) }.sortedBy { it.id } ==
            b.vehicles.map { it.copy(photoPath = null) }.sortedBy { it.id } &&
            a.deleted == b.deleted &&
            a.vehicles.firstOrNull()?.id == b.vehicles.firstOrNull()?.id
    }

    /**
     * 逆向差异合成：本机编辑后的车辆列表 -> 车辆 doc 更新。新车和内容变化的车刷新
     * [updatedAt]，消失的车写墓碑。
     * [currentAt] 只在首位车辆换了或首位车辆本次被修改时才前移。
     */
    fun diffGarage(
        old: List<Vehicle>,
        new: List<Vehicle>,
        deleted: Map<String, Long>,
        currentAt: Long,
        now: Long,
    ): GarageDiff {
        val oldById = old.associateBy { it.id }
        val merged = new.map { v ->
            val o = oldById[v.id]
            when {
                o == null -> v.copy(updatedAt = now)
                // Only fields other than updatedAt and photoPath count as an edit, and an
                // unchanged vehicle keeps the larger of its two timestamps.
                o.copy(updatedAt = 0L, photoPath = null) != v.copy(updatedAt = 0L, photoPath = null) ->
                    v.copy(updatedAt = now)
                else -> v.copy(updatedAt = maxOf(v.updatedAt, o.updatedAt))
            }
        }
        val present = new.map { it.id }.toSet()
        val tomb = HashMap(deleted)
        // A vehicle missing from the new list gets a tombstone at now, overwriting any older time
        // for that id.
        for (o in old) if (o.id !in present) tomb[o.id] = now
        val cur = merged.firstOrNull()
        // Going from old [A,B] to new [B,A] changes the first id, so currentAt becomes now. An
        // edit to A in [A,B] does the same, because A's updatedAt is now.
        val currentMoved = cur != null && (old.firstOrNull()?.id != cur.id || cur.updatedAt == now)
        // The merged list is compared with old including timestamps and order, so a bare reorder
        // counts as a change.
        return GarageDiff(merged, tomb, if (currentMoved) now else currentAt, merged != old || tomb != deleted)
    }

    /** 照片同步计划要用的远端照片一行。 */
    data class RemotePhoto(val vehicleId: String, val version: Int)

    /** 照片同步计划：每个集合都只含车辆 ID。 */
    data class PhotoPlan(
        val upload: List<String> = emptyList(),
        val download: List<String> = emptyList(),
        val deleteRemote: List<String> = emptyList(),
        val deleteLocal: List<String> = emptyList(),
    )

    /**
     * 由本机指纹、上次同步的 [SyncMark] 与远端照片行（含远端版本号）决定照片同步计划：
     * 不属于当前车辆的远端照片删除；本机编辑过的照片上传；只有本机没动而远端版本号更新时
     * 才下载；远端已没有而本机未改的照片在本机删除。
     */
    fun planPhotos(
        vehicleIds: Set<String>,
        localFp: Map<String, String>,
        marks: Map<String, SyncMark>,
        remote: Map<String, RemotePhoto>,
    ): PhotoPlan {
        val upload = mutableSetOf<String>()
        val download = mutableSetOf<String>()
        val deleteRemote = mutableSetOf<String>()
        val deleteLocal = mutableSetOf<String>()
        for ((id, rp) in remote) {
            // Photos of vehicles outside the set are deleted remotely whatever their marks say.
            if (id !in vehicleIds) { deleteRemote.add(id); continue }  // 仅限本机车辆
            val local = localFp[id]
            val mark = marks[id]
            when {
                local == null && mark == null -> download.add(id)      // 本机从未有过
                // A mark without a local fingerprint means the photo was removed on this device.
                local == null -> deleteRemote.add(id)                  // 本机已删除
                mark == null -> upload.add(id)                         // 本机有但从未同步
                local != mark.fp -> upload.add(id)                     // 本地编辑，本机优先
                rp.version > mark.ver -> download.add(id)              // 本机没动 + 远端更新
                else -> Unit                                           // 无变化
            }
        }
        /**
         * This second pass covers local photos that have no remote row, since ids already in
         * remote were decided above.
         */
        for ((id, local) in localFp) {
            if (id !in vehicleIds) continue
            if (id in remote) continue
            val mark = marks[id]
            // A fingerprint still equal to the mark means only the remote side changed, so the
            // deletion is followed.
            if (mark != null && local == mark.fp) deleteLocal.add(id)  // 远端删除 -> 跟随删除
            else upload.add(id)                                        // 全新或本机又改过
        }
        /**
         * mutableSetOf keeps insertion order, so each list follows the order in which its ids were
         * first added.
         */
        return PhotoPlan(upload.toList(), download.toList(), deleteRemote.toList(), deleteLocal.toList())
    }

    /** 退避曲线：30 秒起，每次失败倍增，封顶 30 分钟。 */
    fun backoffMs(failures: Int): Long =
        if (failures <= 0) 0L else (30_000L shl (failures - 1).coerceAtMost(12)).coerceAtMost(1_800_000L)
}
