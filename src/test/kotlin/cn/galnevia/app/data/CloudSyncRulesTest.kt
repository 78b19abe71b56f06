/*
 * Tests the pure sync rules, each with fixed fixtures and a fixed now. CloudSyncLogic decides what
 * a pull does to one item from its versions and fingerprints, merges the garage last-write-wins
 * with expiring tombstones, and plans photo transfers. RideLedgerMerge merges ride rows by update
 * time. CloudSyncClasses.putBody chooses the keys of the settings body.
 */
package cn.galnevia.app.data

import cn.galnevia.app.data.CloudSyncLogic.PullAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudSyncRulesTest {

    @Test
    fun pullLeavesLocalEditsAloneAndTakesNewerRemoteCopies() {
        // The mark says fingerprint fp1 was synced at version 3. As the cases read, the arguments
        // are: remote deleted, unreadable, remote version, local fingerprint, mark and remote
        // fingerprint.
        val mark = SyncMark("fp1", 3)
        // Unchanged here, newer there: replace.
        assertEquals(PullAction.REPLACE, CloudSyncLogic.pullAction(false, false, 4, "fp1", mark, "fp2"))
        // Edited here since the last sync: local wins this round.
        assertEquals(PullAction.SKIP, CloudSyncLogic.pullAction(false, false, 4, "fpLocal", mark, "fp2"))
        // Already at that version.
        assertEquals(PullAction.SKIP, CloudSyncLogic.pullAction(false, false, 3, "fp1", mark, "fp2"))
        // With no local copy and no mark, the remote row is inserted. A remote tombstone over an
        // unedited local copy removes it.
        assertEquals(PullAction.INSERT, CloudSyncLogic.pullAction(false, false, 1, null, null, "fp2"))
        assertEquals(PullAction.REMOVE, CloudSyncLogic.pullAction(true, false, 5, "fp1", mark, null))
        // An unreadable row is never acted on, not even a tombstone.
        assertEquals(PullAction.SKIP, CloudSyncLogic.pullAction(true, true, 5, "fp1", mark, null))
    }

    @Test
    fun garageMergeIsLastWriteWinsPerVehicleWithTombstones() {
        // now is in milliseconds. b's tombstone is 1 s old, inside TOMBSTONE_TTL_MS, while gone's
        // is 1 ms past it.
        val now = 10_000_000_000L
        val a = Vehicle(id = "a", model = "old", updatedAt = 100)
        val b = Vehicle(id = "b", updatedAt = now - 1_000)
        val local = GarageDoc(listOf(a, b), currentId = "a", currentAt = 50)
        val remote = GarageDoc(
            listOf(a.copy(model = "new", updatedAt = 200), Vehicle(id = "c", updatedAt = 300)),
            deleted = mapOf("b" to now - 1_000, "gone" to now - CloudSyncLogic.TOMBSTONE_TTL_MS - 1),
            currentId = "c", currentAt = 60,
        )
        // For a, remote updatedAt 200 beats local 100. b's tombstone time equals b.updatedAt. c
        // exists only remotely. For the current vehicle, remote currentAt 60 beats local 50.
        val m = CloudSyncLogic.mergeGarage(local, remote, now)
        // b's tombstone ties its updatedAt, which counts as deleted; c is remote-only; the remote
        // current vehicle is newer and still present, so it moves to the front.
        assertEquals(listOf("c", "a"), m.vehicles.map { it.id })
        assertEquals("new", m.vehicles.first { it.id == "a" }.model)
        assertEquals("c", m.currentId)
        // Expired tombstones are dropped.
        assertEquals(setOf("b"), m.deleted.keys)

        // On equal updatedAt the local copy stays.
        val tie = CloudSyncLogic.mergeGarage(local, GarageDoc(listOf(a.copy(model = "theirs"))), now)
        assertEquals("old", tie.vehicles.first { it.id == "a" }.model)
    }

    @Test
    fun photoPlanUploadsLocalEditsAndFollowsRemoteOnlyWhenLocalIsUntouched() {
        // The photo plan resolves each id as follows. edited: its fingerprint differs from its
        // mark, so it uploads even though the remote version is newer. fresh has no mark, so it
        // uploads. stale still matches its mark while the remote version rose from 1 to 2, so it
        // downloads. same is unchanged on both sides. dropped is gone remotely, so it is deleted
        // here. deletedHere has no local fingerprint, so its remote copy is deleted. notMine is
        // not among ids, so it is deleted remotely too.
        val marks = mapOf("edited" to SyncMark("f0", 1), "same" to SyncMark("f1", 1), "stale" to SyncMark("f2", 1),
            "dropped" to SyncMark("f3", 1), "deletedHere" to SyncMark("f4", 1))
        val local = mapOf("edited" to "new", "same" to "f1", "stale" to "f2", "dropped" to "f3", "fresh" to "f5")
        val remote = mapOf(
            "edited" to CloudSyncLogic.RemotePhoto("edited", 2),
            "same" to CloudSyncLogic.RemotePhoto("same", 1),
            "stale" to CloudSyncLogic.RemotePhoto("stale", 2),
            "deletedHere" to CloudSyncLogic.RemotePhoto("deletedHere", 1),
            "notMine" to CloudSyncLogic.RemotePhoto("notMine", 1),
        )
        val ids = setOf("edited", "same", "stale", "dropped", "deletedHere", "fresh")
        val p = CloudSyncLogic.planPhotos(ids, local, marks, remote)
        assertEquals(setOf("edited", "fresh"), p.upload.toSet())
        assertEquals(listOf("stale"), p.download)
        assertEquals(setOf("deletedHere", "notMine"), p.deleteRemote.toSet())
        assertEquals(listOf("dropped"), p.deleteLocal)
    }

    @Test
    fun ledgerMergeResolvesConflictsByUpdateTimeThenDeletionThenRemote() {
        fun row(id: String, at: Long, deleted: Boolean? = null, km: Int = 1) =
            RideLedgerEntry(id = id, startedAt = 0, endedAt = 1, source = "record", distanceM = km, durationS = 1,
                updatedAt = at, deleted = deleted)
        // For newer-local, local updatedAt 9 beats remote 8, so 10 is kept. tie is level at 5, so
        // the remote 2 wins. tie-del is also level, but the local deletion wins.
        val now = 1_000L
        val merged = RideLedgerMerge.merge(
            local = listOf(row("newer-local", 9, km = 10), row("tie", 5, km = 1), row("tie-del", 5, deleted = true)),
            remote = listOf(row("newer-local", 8, km = 20), row("tie", 5, km = 2), row("tie-del", 5, km = 3)),
            now = now,
        ).associateBy { it.id }
        assertEquals(10, merged.getValue("newer-local").distanceM)
        // A live tie goes to the remote copy; a deleted row holds a tie.
        assertEquals(2, merged.getValue("tie").distanceM)
        assertTrue(merged.getValue("tie-del").isDeleted)
        // Tombstones older than the keep window are dropped.
        val aged = RideLedgerMerge.merge(listOf(row("old", 0, deleted = true)), emptyList(), RideLedgerMerge.TOMBSTONE_MS + 1)
        assertTrue(aged.isEmpty())
    }

    @Test
    fun settingsBodyCarriesConsentOnlyWhenTurningRideSyncOn() {
        // Turning ride sync on adds consentRev, and turning it off adds deleteCloud instead.
        // profileEnabled and enabled are in both bodies.
        val on = CloudSyncClasses.putBody(ride = true, profile = true, consentRev = 1, deleteCloud = false)
        assertEquals(setOf("profileEnabled", "enabled", "consentRev"), on.keys)
        val off = CloudSyncClasses.putBody(ride = false, profile = true, consentRev = 1, deleteCloud = true)
        assertEquals(setOf("profileEnabled", "enabled", "deleteCloud"), off.keys)
    }
}
