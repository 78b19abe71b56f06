package cn.galnevia.app.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.Db
import stubs.server.StubServer
import stubs.server.Sync

/** Ride sync (C6): a track recorded with sync on goes up, and comes back after this device's data is wiped. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncJobTest {

    private fun login(phone: String): String = runBlocking {
        Api.service.smsSend(SmsSendBody(phone))
        val code = synchronized(Db) { Db.smsCodes.getValue(phone).first }
        val r = Api.service.smsVerify(SmsVerifyBody(phone, code, "阿杰", platform = "android"))
        ProfileStore.setSession(r.token, r.user.nickname, r.user.id, "phone", phone, r.user.hasPhone, r.user.phoneMasked)
        r.user.id
    }

    /** Runs the app's main-thread work (the stores load and purge there) until [cond] holds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    @Test fun aTrackSyncedUpComesBackAfterTheLocalDataIsWiped() {
        StubServer.startForApp()
        waitFor("load") { TrackStore.loaded }
        val me = login("13900000301")
        // The sync screen offers the switch once the server's settings for this account are in.
        waitFor("status") { CloudSync.profileKnown }
        assertEquals(CloudSync.EnableResult.Ok, runBlocking { CloudSync.enable() })
        val track = RecordedTrack(title = "环湖", distanceM = 1_400, durationS = 300, maxSpeedKmh = 40, avgSpeedKmh = 17, ascentM = 6)
        val points = listOf(TrackPoint(30.25, 120.15, 10.0, 1_000, 5.0), TrackPoint(30.26, 120.16, 12.5, 61_000, 6.5))
        runBlocking { TrackStore.add(track, points) }
        // Uploaded, and the round that did it over (a round cut short by the wipe retries only after its backoff).
        var idleAt = 0L
        waitFor("upload") {
            val up = synchronized(Db) { Sync.of(Db.users.getValue(me)).tracks[track.id.lowercase()]?.points != null }
            if (!up || CloudSync.status != CloudSync.Status.Idle) idleAt = 0L else if (idleAt == 0L) idleAt = System.currentTimeMillis()
            idleAt > 0 && System.currentTimeMillis() - idleAt > 300
        }

        ProfileStore.purgeLocalData()
        waitFor("wipe") { TrackStore.tracks.isEmpty() }
        login("13900000301")
        waitFor("restore") { TrackStore.tracks.any { it.id == track.id } }
        assertEquals(points, runBlocking { TrackStore.load(track.id) })
    }
}
